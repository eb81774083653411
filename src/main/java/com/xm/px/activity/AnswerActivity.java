/*
 * Shows the result of a finished set of questions, read entirely from string extras on the
 * starting intent: the question count, the wrong question numbers and the correct answers. The
 * answers are grouped five to a line, each line labelled with its range of question numbers. A
 * button opens ResolveListActivity for the course named by the "micrId" extra.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.xm.px.R;

public class AnswerActivity extends BaseActivity {
	BaseActivity me = this;
	TextView menu1;
	TextView menu2;
	TextView menu3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer);

		init();
	}

	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, AnswerActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		Intent intent = getIntent();
		menu1 = (TextView) findViewById(R.id.menu_1);
		menu2 = (TextView) findViewById(R.id.menu_2);
		menu3 = (TextView) findViewById(R.id.menu_3);
		menu1.setText(intent.getStringExtra("questionCount"));
		// The space-separated wrong question numbers are shown comma-separated.
		menu2.setText(intent.getStringExtra("errorQuestion").replaceAll(" ",
				","));
		String[] answers = intent.getStringExtra("trueAnswer").split(" ");
		String answer = "";
		String answeres = "";
		// index is the 1-based number of the last question in the current group of five.
		int index = 5;
		for (int i = 0; i < answers.length; i++) {
			String answerIndex;
			answeres += answers[i] + " ";
			// A line is closed at every fifth answer and at the last answer. With 7 answers, i=4
			// gives "1--5：A,B,C,D,A" and moves index to 10; i=6 takes the else branch and gives
			// "6--7：B,C". With 6 answers, the last line matches length == index-4 and is labelled
			// just "6：".
			if (i == (index - 1) || i == (answers.length - 1)) {
				if (answers.length >= index) {
					answerIndex = (index - 4) + "--" + index + "：";
					index = index + 5;
				} else if (answers.length == index - 4) {
					answerIndex = answers.length + "：";
				} else {
					answerIndex = (index - 4) + "--" + answers.length + "：";
					index = answers.length;
				}
				// The trailing space becomes a trailing comma, which substring then drops.
				String anse = (answerIndex + answeres).replaceAll(" ", ",");
				answer += anse.substring(0, anse.length()-1) + "\n";
				answeres = "";
			}
		}
		menu3.setText(answer);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.toVideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("courseId", getIntent().getStringExtra("micrId") + "");
				ResolveListActivity.showActivity(me, intent);
			}
		});
	}
}
