/*
 * Builds and submits a multipart request that creates a topic with text, location, reminder ids
 * and optional pictures, audio and video, then deletes the local media files once the reply is
 * handled. Callers fill the fields through the setters, and initParams turns them into request
 * parameters plus a JSON description of the attachments. handle cleans up afterwards. pics,
 * bigPics and warns must be set before either method runs.
 */
package com.xm.px.webservice;

import android.app.Activity;

import com.xm.px.entity.TopicAtt;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.RequestModel;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TopicCreateForm extends AsyncFormAction{

	private String content;
	private String address;
	private ArrayList<Long> warns;
	/**
	 * Gathers the properties of every attached picture, audio and video during initParams and is
	 * sent as JSON in extInfo.
	 */
	private TopicAtt tatt = new TopicAtt();
	private ArrayList<String> pics;
	private ArrayList<String> bigPics;
	private String audioPath;
	private String vedioPath;
	private String vedioPic;
	private String vedioBigPic;
	private String longitude;
	private String latitude;
	
	public TopicCreateForm(Activity context, int baiType) {
		super(context, baiType);
	}

	public TopicCreateForm(Activity context) {
		super(context);
	}
	
	public TopicCreateForm(Activity context,int type,RequestModel model) {
		super(context,type,model);
	}
	
	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getVedioPath() {
		return vedioPath;
	}

	public void setVedioPath(String vedioPath) {
		this.vedioPath = vedioPath;
	}

	public String getVedioPic() {
		return vedioPic;
	}

	public void setVedioPic(String vedioPic) {
		this.vedioPic = vedioPic;
	}

	public String getVedioBigPic() {
		return vedioBigPic;
	}

	public void setVedioBigPic(String vedioBigPic) {
		this.vedioBigPic = vedioBigPic;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public void setPics(ArrayList<String> pics) {
		this.pics = pics;
	}

	public ArrayList<String> getBigPics() {
		return bigPics;
	}

	public void setBigPics(ArrayList<String> bigPics) {
		this.bigPics = bigPics;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public ArrayList<Long> getWarns() {
		return warns;
	}

	public void setWarns(ArrayList<Long> warns) {
		this.warns = warns;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void initParams() {
		// A new RequestModel(true) replaces any previous model before parameters are added, so all
		// parameters below go into it.
		RequestModel model = new RequestModel(true);
		setModel(model);
		setUrl("http://203.0.113.10:8080/pxs/topic/TopicController/addTopic.htm");
		addParam("content",content);
		// With an address set, longitude and latitude are sent as the setters left them; without
		// one, they come from the stored "lon_loc", for example "118.1,24.5" gives 118.1 and 24.5,
		// or both become "0" when nothing is stored.
		if(StringUtils.isNotBlank(address)){
			addParam("address",address);
		}else{
			String loaction = PhoneDAO.getParamValue(activity , "lon_loc");
			if(StringUtils.isNotBlank(loaction)){
				String[] map = loaction.split(",");
				this.longitude = map[0];
				this.latitude = map[1];
			}else{
				this.longitude = "0";
				this.latitude = "0";
			}
		}
		addParam("longitude",longitude);
		addParam("latitude",latitude);
		// Each list is read only up to its first null entry; entries after a null are skipped,
		// both here and in handle.
		for(String pic:pics){
			if(pic==null)
				break;
			addParam("imgList", new File(pic));
			tatt.getPic().add(PXUtils.getPicProperty(pic));
		}
		// Large pictures are uploaded under their own parameter, but their properties go into the
		// same picture list of tatt as the small ones.
		for(String pic:bigPics){
			if(pic==null)
				break;
			addParam("bigImgList", new File(pic));
			tatt.getPic().add(PXUtils.getPicProperty(pic));
		}
		for(Long warnId:warns){
			addParam("warnList", warnId.toString());
		}
		if(StringUtils.isNotBlank(audioPath)){
			addParam("audio",new File(this.audioPath));
			tatt.setAudio(PXUtils.getAudioProperty(this.audioPath));
		}
		// A video is sent together with its small and large preview images, so vedioPic and
		// vedioBigPic must be set whenever vedioPath is.
		if(StringUtils.isNotBlank(this.vedioPath)){
			addParam("video",new File(this.vedioPath));
			addParam("videoImg",new File(this.vedioPic));
			addParam("bigVideoImg",new File(this.vedioBigPic));
			tatt.setVideo(PXUtils.getVideoProperty(this.vedioPath));
		}
		// Serialised last so that it includes every attachment added above.
		String extInfo = JsonHelper.createJson(tatt);
		addParam("extInfo",extInfo);
	}
	
	@Override
	public void handle(HashMap<String, Object> result) {
		// The parent's handling runs first; the local files are then deleted whatever the reply
		// said, and the completion alert is shown last.
		super.handle(result);
		for(String pic:pics){
			if(pic==null)
				break;
			File file = new File(pic);
			file.delete();
		}
		for(String pic:bigPics){
			if(pic==null)
				break;
			File file = new File(pic);
			file.delete();
		}
		if(StringUtils.isNotBlank(audioPath)){
        	File file = new File(this.audioPath);
            file.delete();
        }
		if(StringUtils.isNotBlank(this.vedioPath)){
            File file = new File(this.vedioPath);
            file.delete();
            file = new File(this.vedioPic);
            file.delete();
            file = new File(this.vedioBigPic);
            file.delete();
        }
		MessageBox.alert(this.activity, "提交完成");
	}
}
