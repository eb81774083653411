/*
 * Shows one lecture's exercise set a question at a time, records the chosen options and submits
 * them. initData fetches the questions, then init builds the numbered strip (questionIndex), fills
 * the header and wires the buttons. toNext and the strip taps call answer to draw a question; its
 * option taps store the selection through saveAnswer into answerList at the question's index.
 * Advancing past the last question calls submit, which grades the saved answers locally, posts
 * them and opens AnswerActivity. nowIndex, lastIndex, maxIndex and the answer string are shared by
 * these methods and change together.
 */
package com.xm.px.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.RequestModel;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ResourceAsColor")
public class ExerciseActivity extends BaseActivity {
	/**
	 * Lets the anonymous listeners and async actions below refer to the activity.
	 */
	ExerciseActivity me = this;
	private LinearLayout linearLayout;
	private ImageView imageView;
	private Button nextButton;

	/**
	 * Questions from the server's "data" list; each map carries keys such as bcprId, bcprImg,
	 * bcprIsRadio, bcprAnswerCount and bcprRightAnswer.
	 */
	private ArrayList<HashMap<String, Object>> questionList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Saved answers, with entry i belonging to question i; each map holds "answer" (letters joined
	 * by commas) and "trueAnswer".
	 */
	private ArrayList<HashMap<String, Object>> answerList = new ArrayList<HashMap<String, Object>>();
	/**
	 * The numbered strip entries, one per question and in question order, so a question index also
	 * indexes this list.
	 */
	private ArrayList<TextView> textList = new ArrayList<TextView>();
	/**
	 * The whole response from initData, which supplies the cover, teacher name and description.
	 */
	private HashMap<String, Object> mdata = new HashMap<String, Object>();
	// 1 once the answers have been submitted; the button below needs it.
	private int sub = 0;
	/**
	 * Strip index that is currently highlighted, or -1 before the first question is shown.
	 */
	private int lastIndex = -1;

	/**
	 * Letters selected on the question now on screen, each followed by a comma (for example
	 * "A,C,"), except after a radio tap, which stores a single letter.
	 */
	private String answer = "";
	/**
	 * One past the index of the question on screen; equal to the question count once the last one
	 * is shown, so the next press submits.
	 */
	private int nowIndex = 0;
	/**
	 * Strip taps are accepted only for indices below this; toNext sets it to nowIndex after each
	 * advance.
	 */
	private int maxIndex = 0;

	/**
	 * One-based numbers of wrongly answered questions, each followed by a space, built by submit.
	 */
	private String errorQuestion = "";
	/**
	 * Each question's right answer with commas removed, followed by a space, for example "AC B ".
	 */
	private String trueAnswer = "";

	/**
	 * Comma-joined lists posted by submit: one answer per saved entry and the matching question
	 * ids, in the same order.
	 */
	private String Answers = "";
	private String Ids = "";

	/**
	 * Maps an option index to its letter; option 0 is "A". Supports at most 26 options per
	 * question.
	 */
	private String[] code = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z" };

	/**
	 * Image of the question on screen, opened full size when the image is tapped.
	 */
	private String nowImgUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 窗口没有标题
		setContentView(R.layout.exercise);

		initData();
	}

	/**
	 * Callers pass an Intent that carries the "micrId" extra, which initData and the result screen
	 * read.
	 */
	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, ExerciseActivity.class);
		context.startActivity(intent);
	}

	/**
	 * init runs only from handle, so every view setup waits until the question list has arrived.
	 */
	public void initData() {
		new AsyncFormAction(me, R.id.imageView) {
			public boolean start() {
				setUrl("http://203.0.113.1:8080/pxs/microlecture/findHtmlProblem.htm");
				addParam("cid", getIntent().getStringExtra("micrId"));
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				mdata = result;
				questionList = (ArrayList<HashMap<String, Object>>) mdata
						.get("data");
				ExerciseActivity.this.init();
			}

		}.start();
	}

	/**
	 * questionIndex must run first: it fills textList and trueAnswer, which toNext and the result
	 * buttons depend on.
	 */
	public void init() {
		questionIndex();
		linearLayout = (LinearLayout) findViewById(R.id.layout);
		imageView = (ImageView) findViewById(R.id.imageView);
		nextButton = (Button) findViewById(R.id.ok);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		Button button = (Button) findViewById(R.id.button);
		BaipeiContext.loadSDCardIcon(me, icon,
				(String) mdata.get("bmchCover"));
		((TextView) findViewById(R.id.teacher)).setText("讲师："
				+ StringUtils.chagneToString(mdata.get("buinNickname")));

		String intro = "简介："
				+ Html.fromHtml((String) mdata.get("bmchDescribe"));
		((TextView) findViewById(R.id.content)).setText(PXUtils.getFaceText(me,
				intro));

		button.setTextColor(getResources().getColor(R.color.black));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// sub becomes 1 only after a successful submit, so this reopens the results with
				// the same extras submit sends.
				if (sub == 1) {
					Intent intent = new Intent();
					intent.putExtra("questionCount", "" + questionList.size());
					intent.putExtra("micrId", getIntent()
							.getStringExtra("micrId"));
					if (errorQuestion == "") {
						intent.putExtra("errorQuestion", "");
					} else {
						// Drops the trailing space added after each number.
						intent.putExtra("errorQuestion", errorQuestion
								.substring(0, errorQuestion.length() - 1));
					}
					intent.putExtra("trueAnswer",
							trueAnswer.substring(0, trueAnswer.length() - 1));
					AnswerActivity.showActivity(me, intent);
				} else {
					MessageBox.toast(me, "请先完成习题");
				}

			}
		});

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewImgActivity.show(me,
						new String[] { nowImgUrl });
			}
		});

		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						me.finish();
					}
				});

		// With no questions the next button stays unwired and nothing is shown.
		if (questionList.size() != 0) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toNext();
				}
			});
			// First call shows question 0: nowIndex is 0, so the empty-answer check is skipped.
			toNext();
		}
	}

	/**
	 * Example with 3 questions: calls one to three show questions 0 to 2 and move nowIndex to 3,
	 * the third also relabels the button; a fourth call submits.
	 */
	public void toNext() {
		// answer was refilled when the current question was drawn, so this blocks advancing until
		// that question has a selection.
		if (answer.equals("") && nowIndex != 0) {
			MessageBox.toast(me, "请选择");
		} else {
			// Draws the next question before the strip is updated; this resets answer to that
			// question's saved letters.
			if (nowIndex < questionList.size())
				answer(questionList.get(nowIndex), nowIndex);

			if (nowIndex == questionList.size() - 1)
				nextButton.setText("提交");
			if (nowIndex == questionList.size()) {
				submit();
			} else {
				// lastIndex is -1 only on the first call, when there is no earlier highlight to
				// clear.
				if (lastIndex == -1) {
					textList.get(nowIndex).setBackgroundResource(
							R.color.grey19);
				} else {
					if (nowIndex == 0 && lastIndex != -1) {
						textList.get(nowIndex + 1).setBackgroundResource(
								R.color.grey19);
						textList.get(nowIndex).setBackgroundDrawable(null);
					} else {
						textList.get(nowIndex - 1).setBackgroundDrawable(null);
						textList.get(nowIndex).setBackgroundResource(
								R.color.grey19);
					}
				}
				lastIndex = nowIndex;
				// maxIndex follows nowIndex, so the strip allows taps on every question shown so
				// far in this pass.
				nowIndex++;
				maxIndex = nowIndex;
			}
		}
	}

	/**
	 * Builds the strip as divider, number, divider, number and so on, one 50x50 number per
	 * question, and collects the right answers in question order.
	 */
	public void questionIndex() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.img_panel);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		ImageView image = new ImageView(this);
		// A 1-pixel-wide, 50-high divider between numbers.
		params.width = 1;
		params.height = 50;
		image.setBackgroundResource(R.drawable.paging_line);
		linearLayout.addView(image, params);
		for (int i = 0; i < questionList.size(); i++) {
			final int inde = i;
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			// Drops the last four characters of the dimension's string form and parses the rest as
			// an integer; the resource's string form must leave only digits after that.
			String text = me.getString(R.dimen.text_size);
			textView.setTextSize(Integer.parseInt(text.substring(0,
					text.length() - 4)));
			params1.width = 50;
			params1.height = 50;
			textView.setText("" + (i + 1));
			linearLayout.addView(textView, params1);
			ImageView images = new ImageView(this);
			images.setBackgroundResource(R.drawable.paging_line);
			linearLayout.addView(images, params);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Only questions already reached can be reopened; the tapped question becomes
					// current, so the next press advances from it.
					if (inde < maxIndex) {
						answer(questionList.get(inde), inde);
						if (inde == questionList.size() - 1) {
							nextButton.setText("提交");
						} else {
							nextButton.setText("下一题");
						}
						nowIndex = inde + 1;
						if (lastIndex == -1) {
							lastIndex = inde;
						} else {
							textList.get(lastIndex).setBackgroundDrawable(null);
							lastIndex = inde;
						}
						textList.get(inde).setBackgroundResource(R.color.grey19);
					}
				}
			});
			textList.add(textView);
			// Commas are removed so that "A,C" becomes "AC" in the text passed to the result
			// screen.
			String answer = StringUtils
					.chagneToString(
							questionList.get(i).get("bcprRightAnswer"))
					.replaceAll(",", "");
			trueAnswer += answer + " ";
		}
		((TextView) findViewById(R.id.course_count)).setText(questionList
				.size() + "题");
	}

	/**
	 * Lays out options two per row, with each option icon given its option index as view id; radio
	 * taps clear every icon by looking up ids 0 to count-1, and checkbox taps toggle one letter.
	 */
	public void answer(HashMap<String, Object> map, final int inde) {
		// Uses inde rather than map for the image; callers pass the same question as both.
		nowImgUrl = StringUtils.chagneToString((questionList.get(inde))
				.get("bcprImg"));
		BaipeiContext.loadSDCardIcon(me, imageView, nowImgUrl);
		// Clears the previous question's options before the new ones are added.
		linearLayout.removeAllViews();
		// Reset here and rebuilt below from any answer already saved for this question.
		answer = "";
		// 0 means single choice (radio), 1 means multiple choice (checkbox); other values get no
		// icon state or tap handler.
		final int answerType = Integer.parseInt(StringUtils
				.chagneToString(map.get("bcprIsRadio")));
		int answerCount = Integer.parseInt(StringUtils
				.chagneToString(map.get("bcprAnswerCount")));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(30,
				30);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(30,
				30);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each pass fills one row with options i and i+1; with 5 options the rows are A B, C D, E.
		for (int i = 0; i < answerCount; i += 2) {
			LinearLayout line = new LinearLayout(this);
			params.setMargins(5, 0, 0, 0);
			params1.setMargins(30, 0, 0, 0);
			params2.setMargins(0, 20, 0, 0);
			final ImageView image1 = new ImageView(this);
			final TextView textView1 = new TextView(this);

			final ImageView image2 = new ImageView(this);
			final TextView textView2 = new TextView(this);
			if (answerType == 0) {
				// An option starts selected when this question already has a saved answer
				// containing its letter.
				if (answerList.size() > inde
						&& StringUtils
								.chagneToString(answerList.get(inde).get(
										"answer")).contains(code[i])) {
					image1.setBackgroundResource(R.drawable.radio_select);
					answer += code[i] + ",";
				} else {
					image1.setBackgroundResource(R.drawable.radio);
				}
			} else if (answerType == 1) {
				if (answerList.size() > inde
						&& StringUtils
								.chagneToString(answerList.get(inde).get(
										"answer")).contains(code[i])) {
					image1.setBackgroundResource(R.drawable.checkbox_select);
					answer += code[i] + ",";
				} else {
					image1.setBackgroundResource(R.drawable.checkbox);
				}
			}
			// Ids 0 to answerCount-1 let the radio handlers find every option icon of this
			// question.
			image1.setId(i);
			textView1.setText(code[i]);
			textView1.setTextColor(getResources().getColor(R.color.black));
			final String text = me.getString(R.dimen.text_size);
			textView1.setTextSize(Integer.parseInt(text.substring(0,
					text.length() - 4)));
			line.addView(image1, params3);
			line.addView(textView1, params);
			// Skips the second option when i is the last index, as for an odd count.
			if (i != answerCount - 1) {
				if (answerType == 0) {
					if (answerList.size() > inde
							&& StringUtils.chagneToString(
									answerList.get(inde).get("answer")).contains(code[i+1])) {
						image2.setBackgroundResource(R.drawable.radio_select);
						answer += code[i + 1] + ",";
					} else {
						image2.setBackgroundResource(R.drawable.radio);
					}
				} else if (answerType == 1) {
					if (answerList.size() > inde
							&& StringUtils.chagneToString(
									answerList.get(inde).get("answer")).contains(code[i+1])) {
						image2.setBackgroundResource(R.drawable.checkbox_select);
						answer += code[i + 1] + ",";
					} else {
						image2.setBackgroundResource(R.drawable.checkbox);
					}
				}
				image2.setId(i + 1);
				textView2.setText(code[i + 1]);
				textView2.setTextColor(getResources().getColor(R.color.black));
				textView2.setTextSize(Integer.parseInt(text.substring(0,
						text.length() - 4)));
				line.addView(image2, params1);
				line.addView(textView2, params);
			}

			if (answerType == 0) {
				image1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears every radio icon first so only one stays selected.
						for (int j = 0; j < answerCount; j++) {
							findViewById(j).setBackgroundResource(
									R.drawable.radio);
						}
						// Replaces the whole selection with this letter; saveAnswer then stores it
						// unchanged because its length is 1.
						answer = StringUtils.chagneToString(textView1.getText());
						image1.setBackgroundResource(R.drawable.radio_select);
						saveAnswer(inde);
					}
				});

				image2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int j = 0; j < answerCount; j++) {
							findViewById(j).setBackgroundResource(
									R.drawable.radio);
						}
						answer = StringUtils.chagneToString(textView2.getText());
						image2.setBackgroundResource(R.drawable.radio_select);
						saveAnswer(inde);
					}
				});
			} else if (answerType == 1) {
				image1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles this letter: removes "X," if present, otherwise appends it.
						if (answer.contains(textView1.getText())) {
							String code = StringUtils.chagneToString(textView1
									.getText());
							image1.setBackgroundResource(R.drawable.checkbox);
							answer = answer.replaceAll(code + ",", "");
						} else {
							image1.setBackgroundResource(R.drawable.checkbox_select);
							answer += textView1.getText().toString() + ",";
						}
						saveAnswer(inde);
					}
				});

				image2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (answer.contains(textView2.getText())) {
							String code = StringUtils.chagneToString(textView2
									.getText());
							image2.setBackgroundResource(R.drawable.checkbox);
							answer = answer.replaceAll(code + ",", "");
						} else {
							image2.setBackgroundResource(R.drawable.checkbox_select);
							answer += textView2.getText().toString() + ",";
						}
						saveAnswer(inde);
					}
				});
			}
			linearLayout.addView(line, params2);
		}
	}

	/**
	 * Builds the posted lists and the error list from answerList, then sends them; AnswerActivity
	 * opens only if the server reports success.
	 */
	public void submit() {
		// Reset so a failed submit can be retried without doubling the lists.
		Answers = Ids = errorQuestion = "";
		for (int i = 0; i < answerList.size(); i++) {
			// Stored answers like "A,C" are posted as "AC", with answers joined by commas: "AC,B".
			String an = StringUtils.chagneToString(
					answerList.get(i).get("answer")).replaceAll(",", "");
			Answers += an + ",";
			Ids += StringUtils.chagneToString(questionList.get(i)
					.get("bcprId"))
					+ ",";
			// Single choice is right only if the saved answer equals the right answer exactly.
			if (StringUtils.chagneToString(
					(questionList.get(i).get("bcprIsRadio"))).equals("0")) {
				if (!StringUtils.chagneToString(
						answerList.get(i).get("trueAnswer")).equals(
						StringUtils.chagneToString(answerList.get(i).get(
								"answer")))) {
					errorQuestion += (i + 1) + " ";
				}
			} else if (StringUtils.chagneToString(
					(questionList.get(i).get("bcprIsRadio"))).equals("1")) {
				// Multiple choice compares letter sets: right "A,C" and chosen "C,A" give "AC" and
				// "CA", equal in length with every right letter present, so it counts as right;
				// chosen "A" has a different length and counts as wrong.
				String[] trueAnswers = StringUtils.chagneToString(
						answerList.get(i).get("trueAnswer")).replaceAll(",", "").split("");
						String answer = StringUtils.chagneToString(answerList.get(i).get("answer")).replaceAll(",", "");
						String[] answers = answer.split("");
				if (trueAnswers.length == answers.length) {
					for (int j = 0; j < trueAnswers.length; j++) {
						if (!answer.contains(trueAnswers[j])) {
							errorQuestion += (i + 1) + " ";
							break;
						}
					}
				} else {
					errorQuestion += (i + 1) + " ";
				}
			}
		}

		// Drops the trailing comma from each list.
		Answers = Answers.substring(0, Answers.length() - 1);
		Ids = Ids.substring(0, Ids.length() - 1);

		final Intent intent = new Intent();
		intent.putExtra("questionCount", "" + questionList.size());
		intent.putExtra("micrId", getIntent().getStringExtra("micrId"));
		if (errorQuestion == "") {
			intent.putExtra("errorQuestion", "");
		} else {
			intent.putExtra("errorQuestion",
					errorQuestion.substring(0, errorQuestion.length() - 1));
		}
		intent.putExtra("trueAnswer",
				trueAnswer.substring(0, trueAnswer.length() - 1));

		// Sends the lecture id with the question ids and answers in matching order.
		new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {

			@Override
			public boolean start() {
				setUrl("http://203.0.113.1:8080/pxs/microlecture/addProblemAnswer.htm");
				addParam("cid", getIntent().getStringExtra("micrId"));
				addParam("bcprIds", Ids);
				addParam("answers", Answers);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// Only here is sub set, which unlocks the result button in init.
				if ((Boolean) result.get("success")) {
					sub = 1;
					AnswerActivity.showActivity(me, intent);
				} else {
					MessageBox.toast(me,
							StringUtils.chagneToString(result.get("info")));
				}
			}

		}.start();
	}

	// 保存答案信息
	public void saveAnswer(int i) {
		// An empty selection is not stored, so the question keeps any answer saved earlier.
		if (!answer.isEmpty()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("trueAnswer", StringUtils.chagneToString(questionList
					.get(i).get("bcprRightAnswer")));
			// A single letter comes from a radio tap and has no trailing comma; longer values end
			// in a comma that is dropped, so "A,C," is stored as "A,C".
			if (answer.length() == 1) {
				map.put("answer", answer);
			} else {
				map.put("answer", answer.substring(0, answer.length() - 1));
			}
			// Appends when i equals the list size, otherwise replaces entry i; this relies on
			// toNext requiring an answer before each advance, so answers are saved in question
			// order.
			if (answerList.size() == i) {
				answerList.add(i, map);
			} else {
				answerList.set(i, map);
			}
		}
	}
}
