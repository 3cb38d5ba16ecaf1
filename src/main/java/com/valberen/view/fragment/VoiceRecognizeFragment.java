/*
 * Runs a voice assistant screen: a tap on the round button starts speech understanding, the JSON
 * result is routed by its operation and text to phone calls, text messages, new schedules, chat
 * messages or workflow creation, and each step is echoed in a list and often spoken back through
 * speech synthesis. Several exchanges take more than one turn, so the int field action records
 * what the next utterance should answer, such as a number picked from a spoken list of people. The
 * lists persons and flowList, and calInfo, keep their contents between turns so that a later
 * answer can use them. When a spoken reply finishes while action is not -1, listening restarts at
 * once. A timer and handler make the wave image shimmer, and the volume callback moves its level
 * while the user speaks.
 */
package com.valberen.view.fragment;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.SpeechAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.xunfei.MySynthesizerListener;
import com.calvivik.view.xunfei.XunFeiUtil;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.UnderstanderResult;
import com.slideexpandable.library.ActionSlideExpandableListView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted inside WorkCenterPadActivity: schedule, workflow and chat screens are opened by casting
 * the inherited activity to that class and calling its addFragment with R.id.right as the
 * container.
 */
public class VoiceRecognizeFragment extends BaseFragment implements
		View.OnClickListener {
	private final String TAG = "VoiceRecognizeActivity";
	private SpeechUnderstander mSpeechUnderstander;
	private ActionSlideExpandableListView listView;
	private SpeechAdapter speechAdapter;
	private Timer timer;
	private SpeechSynthesizer mTts;
	private View sendBtn;
	private View cancelBtn;
	private View messageLayout;
	private EditText messageEditText;
	private TextView messageSenderView;
	private ArrayList<Map<String, String>> persons;
	/**
	 * Passed as the synthesizer's voice name in setSpeackParam; it must hold its value before that
	 * call.
	 */
	private String voicer = "vixq";
	/**
	 * Return code of the latest startUnderstanding call; a nonzero value is logged from onClick.
	 */
	private int ret = 0;
	private View frame_loading;
	private ImageView voiceInputLoading;
	private Animation voiceLoadAnimation;
	private ClipDrawable mClipDrawable;
	/**
	 * Flips on every handler message, so the wave level alternates between going up and going down
	 * by 150.
	 */
	private boolean jump;
	/**
	 * Dialogue state read by doAction: -1 idle, 1, 2, 3 and 4 wait for a number choosing from
	 * persons for a call, a text message, a chat or a schedule, 5 waits for a number choosing from
	 * flowList, 11 and 22 wait for a name to call or to text, 21 waits for the message body and 23
	 * waits for send or cancel.
	 */
	private int action = -1;
	/**
	 * Kept across turns so a schedule waiting in state 4 can get its touser set once the user
	 * picks a number.
	 */
	private CalInfo calInfo;
	/**
	 * Filled by the background task in doWorkFlow and read again in state 5; each entry holds the
	 * keys name and url.
	 */
	private ArrayList<Map<String, String>> flowList;
	/**
	 * Message content kept while state 3 waits for a person to be picked, then passed on to
	 * toWeChat.
	 */
	private String contentTemp;
	private ImageView voiceBtn;
	/**
	 * Set on the UI thread before the background task starts, read by that task and cleared in
	 * onPostExecute.
	 */
	private String keyWord;
	private View mainView;

	/**
	 * Handles the empty messages the timer sends every 300 ms and nudges the wave drawable by 150
	 * each time, e.g. 2000 then 2150 then 2000, so it looks alive while idle.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// jump starts false, so the first message raises the level and the next lowers it
			// again.
			if (jump) {
				mClipDrawable.setLevel(mClipDrawable.getLevel() - 150);
			} else {
				mClipDrawable.setLevel(mClipDrawable.getLevel() + 150);
			}
			jump = !jump;
			super.dispatchMessage(msg);
		};
	};

	/**
	 * mainView is inflated with no parent and is the only source for the local findViewById, so no
	 * view lookup may run before this method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Passing a null root means the layout root's layout params are not applied against the
		// container.
		mainView = inflater.inflate(R.layout.voice_recognize_layout, null);
		return mainView;
	};

	/**
	 * Views are wired before the speech objects are made, and the clip drawable is taken before
	 * the timer starts, since the handler changes its level on every tick.
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		listView = (ActionSlideExpandableListView) findViewById(R.id.listview);
		speechAdapter = new SpeechAdapter(this);
		listView.setAdapter(speechAdapter);
		sendBtn = findViewById(R.id.send_msg);
		sendBtn.setOnClickListener(this);
		cancelBtn = findViewById(R.id.cancel_msg);
		cancelBtn.setOnClickListener(this);
		messageLayout = findViewById(R.id.message_layout);
		messageEditText = (EditText) findViewById(R.id.message_edit);
		messageSenderView = (TextView) findViewById(R.id.person_name);

		voiceInputLoading = (ImageView) findViewById(R.id.image_loading);
		frame_loading=findViewById(R.id.frame_loading);
		voiceLoadAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.voiceinput_loading);
		ImageView voiceWeave = (ImageView) findViewById(R.id.image_volume1);
		// The image must use a ClipDrawable, or this cast fails; its level runs from 0 to 10000
		// and sets how much of the image shows.
		mClipDrawable = (ClipDrawable) voiceWeave.getDrawable();
		voiceBtn = (ImageView) findViewById(R.id.voiceinput_round_bg);
		voiceBtn.setOnClickListener(this);

		// 语义理解对象
		mSpeechUnderstander = SpeechUnderstander.createUnderstander(getActivity(),
				mTtsInitListener);
		// 设置语义理解参数
		setParam();
		// 合成对象.
		mTts = SpeechSynthesizer.createSynthesizer(getActivity(),
				mTtsInitListener);
		// 设置朗读者并参数
		setSpeackParam();
		// Begins after a 1000 ms delay and fires every 300 ms; onDestroy cancels it.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 1000, 300);
		// 2000 is the resting level that the loading and error paths also return to.
		mClipDrawable.setLevel(2000);
	}

	/**
	 * Looks views up inside this fragment's own inflated layout, not in the activity.
	 */
	View findViewById(int id) {
		return mainView.findViewById(id);
	}

	/**
	 * Must run after mTts is created in onActivityCreated, because every line here calls a method
	 * on it.
	 */
	private void setSpeackParam() {
		// 根据合成引擎设置相应参数
		mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		// 设置在线合成发音人
		mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
		// 设置合成语速
		mTts.setParameter(SpeechConstant.SPEED, "50");
		// 设置合成音调
		mTts.setParameter(SpeechConstant.PITCH, "50");
		// 设置合成音量
		mTts.setParameter(SpeechConstant.VOLUME, "50");
		// 设置播放器音频流类型
		mTts.setParameter(SpeechConstant.STREAM_TYPE, "3");
	}

	@Override
	public void updateMenu() {

	}

	@Override
	public View leftMenuId() {
		return null;
	}

	/**
	 * Dispatches the send and cancel buttons of the message panel and the round voice button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_msg:
			hideMsgLayout();
			break;
		case R.id.send_msg:
			sendMessage();
			break;
		case R.id.voiceinput_round_bg:
			// A second tap while listening stops it and sets the wave to 0 instead of waiting for
			// the end-of-speech timeout.
			if (mSpeechUnderstander.isUnderstanding()) {// 是否正在理解讲话
				mSpeechUnderstander.stopUnderstanding();
				mClipDrawable.setLevel(0);
				stopLoadingAnimation();
			} else {
				ret = mSpeechUnderstander.startUnderstanding(mRecognizerListener);
				if (ret != 0) {
					Log.d(TAG, "语义理解失败,错误码:" + ret);
				}
			}
			// Any spoken reply still playing is cut off by both taps, so playback does not run on
			// over new listening or its end.
			mTts.stopSpeaking();
			break;
		default:
			break;
		}
	}

	/**
	 * 唤醒识别试图加载动画
	 */
	public void startLoadingAnimation() {
		// Clears the animation first so that a repeated start restarts it rather than piling up a
		// second one.
		voiceInputLoading.clearAnimation();
		frame_loading.setVisibility(View.VISIBLE);
		voiceInputLoading.startAnimation(voiceLoadAnimation);
		mClipDrawable.setLevel(2000);
	}

	/**
	 * 结束唤醒识别试图加载动画
	 */
	public void stopLoadingAnimation() {
		// Called on each result, error and manual stop, so the loading frame never stays up after
		// listening ends.
		frame_loading.setVisibility(View.GONE);
		voiceInputLoading.clearAnimation();
		mClipDrawable.setLevel(2000);
	}

	/**
	 * 初始讯飞语音
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// Shared by the understander and the synthesizer; the init code is only logged, and
			// nothing here waits on it.
			Log.d(TAG, "InitListener init() code = " + code);
		}
	};

	/**
	 * 处理语义理解结果
	 * 
	 * @param text
	 */
	private void doJsonParaser(String text) {
		// A blank result string is shown as a recognition failure; unparsable JSON yields a null
		// object and is dropped without feedback.
		if (!StringUtils.isBlank(text)) {
			JSONObject jsonObject = JSonUtil.paraJsonObject(text);
			if (jsonObject != null) {
				doAction(jsonObject);
			}
		} else {
			addErrorItem(this.getResources().getString(R.string.recognized_fail));
		}
	}

	/**
	 * Tests the recognized operation first (CALL, SEND, CREATE) and then keywords in the text;
	 * only when none of these match does the current action state decide what the utterance
	 * answers.
	 */
	private void doAction(JSONObject jsonObject) {
		// operation and text come from the top level of the result; names and content come from
		// semantic.slots.
		String operation = JSonUtil.getString(jsonObject, "operation");
		String text = JSonUtil.getString(jsonObject, "text");
		// The user's words are echoed first, so the list shows the request before any spoken
		// reply.
		if ("CALL".equals(operation)) {// 打电话
			addResultItem(1, text);
			JSONObject semanticObject = JSonUtil.getJSONObject(jsonObject,
					"semantic");
			if (semanticObject != null) {
				JSONObject slots = JSonUtil.getJSONObject(semanticObject,
						"slots");
				String name = JSonUtil.getString(slots, "name");
				if (!StringUtils.isBlank(name)) {
					callByName(name);
				} else {
					// Together with action 11, this makes the next utterance be read as the name
					// to call.
					addResponseVoiceItem("你想打电话给谁？");
					action = 11;
				}
			}
		} else if ("SEND".equals(operation)) {// 发短信
			JSONObject semanticObject = JSonUtil.getJSONObject(jsonObject,
					"semantic");
			if (semanticObject != null) {
				addResultItem(1, text);
				JSONObject slots = JSonUtil.getJSONObject(semanticObject,
						"slots");
				String name = JSonUtil.getString(slots, "name");
				String content = JSonUtil.getString(slots, "content");
				if (!StringUtils.isBlank(name)) {
					// content may be null here; sendMessageByName then only shows the panel and
					// asks for the body.
					sendMessageByName(name, content);
				} else {
					addResponseVoiceItem("你想发短信给谁？");
					action = 22;
				}
			}
		} else if ("CREATE".equals(operation)) {// 建立日程
			addResultItem(1, text);
			// Quits after the echo when the schedule module is not present, before any slot is
			// parsed.
			if (!ActivityUtil.isExsitsSchedule()) {
				addErrorItem("对不起，没有日程模块");
				return;
			}
			JSONObject semanticObject = JSonUtil.getJSONObject(jsonObject,
					"semantic");
			if (semanticObject == null) {
				return;
			}
			JSONObject slots = JSonUtil.getJSONObject(semanticObject, "slots");
			if (slots == null) {
				return;
			}
			// Start and end are built as date plus a space plus time, from the keys date, time,
			// endDate and endTime of the datetime slot.
			JSONObject datetimeJsonObject = JSonUtil.getJSONObject(slots,
					"datetime");
			if (calInfo == null) {
				calInfo = new CalInfo();
			}
			calInfo.setNotes(JSonUtil.getString(slots, "content"));
			calInfo.setTitle(JSonUtil.getString(slots, "content"));
			calInfo.setStartdate(JSonUtil.getString(datetimeJsonObject, "date")
					+ " " + JSonUtil.getString(datetimeJsonObject, "time"));
			calInfo.setEnddate(JSonUtil.getString(datetimeJsonObject, "endDate")
					+ " " + JSonUtil.getString(datetimeJsonObject, "endTime"));
			// A blank start falls back to the current time, and a blank end then takes the start,
			// so the new schedule has a zero length.
			if (StringUtils.isBlank(calInfo.getStartdate())) {
				calInfo.setStartdate(StringUtil
						.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
			}
			if (StringUtils.isBlank(calInfo.getEnddate())) {
				calInfo.setEnddate(calInfo.getStartdate());
			}
			// Runs on the pinyin of the text and takes everything after "ji" up to the "jian",
			// "jin" or "jiang" plus "ri" plus "cheng", "chang" or "cen" ending as the person's
			// name in pinyin; the several spellings cover close syllables.
			Pattern p1 = Pattern
					.compile("(?<=ji).*.(?=(jian|jin|jiang)ri(cheng|chang|cen))");
			Matcher m1 = p1.matcher(ActivityUtil.hanZiPinYin(text));
			if (m1.find()) {
				String name = m1.group().toString();
				queryPersonByName(name);
				// One match fills touser right away; several put the schedule on hold in state 4
				// until a number is spoken; none end the request without creating anything.
				if (persons.size() == 1) {
					Map<String, String> person = persons.get(0);
					calInfo.setTouser(person.get("ID"));
				} else if (persons.size() > 1) {
					action = 4;
					tipManyPeople(persons.size(), name);
					return;
				} else {
					addResponseVoiceItem("找不到" + name);
					return;
				}
			} else {
				// Without a named person, touser is cleared, so a value kept from an earlier turn
				// is not reused.
				calInfo.setTouser(null);
			}
			createSchedule(calInfo);
		}
		else {
			// Same pinyin name capture as the CREATE branch, but only with the "richeng" ending;
			// it is used for requests that reach here without a CREATE operation.
			Pattern p1 = Pattern
					.compile("(?<=ji).*.(?=(jian|jin|jiang)richeng)");
			Matcher m1 = p1.matcher(ActivityUtil.hanZiPinYin(text));
			if (m1.find()) {
				addResultItem(1, text);
				// 获取、查看、检查 人物 建立、建设 日程
				if (!ActivityUtil.isExsitsSchedule()) {
					addErrorItem("对不起，没有日程模块");
					return;
				}
				String name = m1.group().toString();
				queryPersonByName(name);
				// An existing calInfo is reset to empty title and notes, with start and end at the
				// current time, so details from an earlier request are not carried over.
				if (calInfo == null) {
					calInfo = new CalInfo();
				} else {
					calInfo.setNotes("");
					calInfo.setTitle("");
					calInfo.setStartdate(StringUtil
							.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
					calInfo.setEnddate(calInfo.getStartdate());
				}
				if (persons.size() == 1) {
					Map<String, String> person = persons.get(0);
					calInfo.setTouser(person.get("ID"));
					createSchedule(calInfo);
				} else if (persons.size() > 1) {
					action = 4;
					// The spoken heading uses the first match's Name rather than the captured
					// pinyin.
					tipManyPeople(persons.size(), persons.get(0).get("Name"));
				} else {
					addResponseVoiceItem("找不到" + name);
				}
			} else if (text.contains("微信")) {
				// Only handled when the chat connection is up; otherwise the request is shown as a
				// recognition failure.
				addResultItem(1, text);
				if (ActivityUtil.isWeiXinConnect()) {
					doWeChat(text);
				} else {
					addErrorItem(getResources().getString(R.string.recognized_fail));
				}
			} else if (text.contains("流程")
					|| ActivityUtil
							.hanZiPinYin(text)
							.contains("liuyan")) {
				// Matches the text itself or its pinyin "liuyan"; doWorkFlow may start a
				// background task, so the echo can appear before or after its result.
				doWorkFlow(text);
				addResultItem(1, text);
			} else {
				// From here the utterance is an answer to an earlier question;
				// XunFeiUtil.textToArabicNum turns the spoken number into an int and 1 is
				// subtracted, e.g. a spoken 2 picks index 1, while a result of 0 gives -1 and is
				// rejected.
				if (action == 1) {
					// In state 1 a valid pick dials at once; callPhone sets action back to -1 only
					// when the person has a mobile number.
					int index = XunFeiUtil.textToArabicNum(JSonUtil.getString(
							jsonObject, "text")) - 1;
					if (index != -1 && index < persons.size()) {
						Map<String, String> person = persons.get(index);
						callPhone(person);
						action = -1;
					} else {
						addResponseVoiceItem(getResources().getString(
								R.string.fall_outside));
					}
				} else if (action == 2) {
					int index = XunFeiUtil.textToArabicNum(JSonUtil.getString(
							jsonObject, "text")) - 1;
					if (index != -1 && index < persons.size()) {
						Map<String, String> person = persons.get(index);
						showMsgLayout(person, null);
						// When the panel is open with an empty body and the person has a mobile,
						// the flow moves to state 21 to ask for the content.
						if (messageEditText.getText().toString().trim().length() == 0
								&& !StringUtils.isBlank(person.get("mobile"))) {
							action = 21;
							addResponseVoiceItem("请输入短信内容");
						}
					} else {
						addResponseVoiceItem(getResources().getString(
								R.string.fall_outside));
					}
				} else if (action == 3) {
					int index = XunFeiUtil.textToArabicNum(JSonUtil.getString(
							jsonObject, "text")) - 1;
					if (index != -1 && index < persons.size()) {
						action = -1;
						Map<String, String> person = persons.get(index);
						// contentTemp was stored by doWeChat when the same name matched several
						// people.
						toWeChat(person.get("ID"), contentTemp);
					} else {
						addErrorItem(getResources().getString(
								R.string.recognized_fail));
					}
				} else if (action == 4) {
					int index = XunFeiUtil.textToArabicNum(JSonUtil.getString(
							jsonObject, "text")) - 1;
					if (index != -1 && index < persons.size()) {
						action = -1;
						Map<String, String> person = persons.get(index);
						// calInfo still holds the date and content parsed in the earlier turn;
						// only the recipient is added now.
						calInfo.setTouser(person.get("ID"));
						createSchedule(calInfo);
					} else {
						addResponseVoiceItem(getResources().getString(
								R.string.fall_outside));
					}
				} else if (action == 5) {
					int index = XunFeiUtil.textToArabicNum(JSonUtil.getString(
							jsonObject, "text")) - 1;
					// Checks bounds against flowList, which the background task in doWorkFlow
					// filled.
					if (index != -1 && index < flowList.size()) {
						action = -1;
						Map<String, String> flowMap = flowList.get(index);
						createFlow(flowMap);
					} else {
						addResponseVoiceItem(getResources().getString(
								R.string.fall_outside));
					}
				} else if (action == 21) {
					// The spoken text becomes the message body and the flow moves on to asking
					// whether to send or cancel.
					action = 23;
					messageEditText.setText(JSonUtil.getString(jsonObject,
							"text"));
					addResponseVoiceItem("已写好,发送,还是取消?");
				} else if (action == 22) {// 询问谁发短信
					String name = JSonUtil.getString(jsonObject, "text");
					if (!StringUtils.isBlank(name)) {
						addResultItem(1, name);
						sendMessageByName(name, null);
					} else {
						addResponseVoiceItem("对不起，请您重新说一次！");
					}
				} else if (action == 23) {// 询问发送还是取消
					// The local String named action shadows the int field in this branch; the
					// field is reset instead by hideMsgLayout, which both buttons reach.
					String action = JSonUtil.getString(jsonObject, "text");
					if (!StringUtils.isBlank(action)) {
						if (action.contains("发送")) {
							// performClick routes through onClick to sendMessage, which hides the
							// panel and resets state only if an SMS app answers the intent.
							sendBtn.performClick();
						} else if (action.contains("取消")) {
							cancelBtn.performClick();
							addResponseVoiceItem("短信已取消");
						} else {
							addResponseVoiceItem("对不起，请您重新说一次！");
						}
					} else {
						addResponseVoiceItem("对不起，请您重新说一次！");
					}
				} else if (action == 11) {
					// Answers the question asked when a CALL request had no name slot.
					String name = JSonUtil.getString(jsonObject, "text");
					if (!StringUtils.isBlank(name)) {
						addResultItem(1, name);
						callByName(name);
					} else {
						addResponseVoiceItem("对不起，请您重新说一次！");
					}
				} else {
					addResultItem(1, text);
					addErrorItem(getResources().getString(
							R.string.recognized_fail));
				}
			}
		}
	}

	/**
	 * Resolves the name to people; a single match opens the panel, several set state 2 and read
	 * out the list, and none speaks a not-found reply.
	 */
	private void sendMessageByName(String name, String content) {
		queryPersonByName(name);
		if (persons.size() == 1) {
			Map<String, String> person = persons.get(0);
			showMsgLayout(person, content);
			// With no content but a known mobile number, the next utterance is taken as the
			// message body through state 21.
			if (StringUtils.isBlank(content)
					&& !StringUtils.isBlank(person.get("mobile"))) {
				action = 21;
				addResponseVoiceItem("请输入短信内容");
			}
		} else if (persons.size() > 1) {
			action = 2;
			// Content given in the request is kept in the edit box while the user picks who to
			// send it to.
			if (content != null) {
				messageEditText.setText(content);
			}
			tipManyPeople(persons.size(), name);
		} else {
			addResponseVoiceItem("找不到" + name);
		}
	}

	/**
	 * One match calls straight away, several wait in state 1 for a spoken number, and none reports
	 * that the name was not found.
	 */
	private void callByName(String name) {
		queryPersonByName(name);
		if (persons.size() == 1) {
			Map<String, String> person = persons.get(0);
			callPhone(person);
		} else if (persons.size() > 1) {
			action = 1;
			tipManyPeople(persons.size(), name);
		} else {
			addResponseVoiceItem("找不到" + name);
		}
	}

	/**
	 * The order of persons fixes the spoken numbers, e.g. with two matches the text runs
	 * "1、Name,Dept,2、Name,Dept," and the answer "2" later maps to index 1.
	 */
	private void tipManyPeople(int count, String name) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("系统中有" + count + "个" + name + "：");
		for (int i = 0; i < persons.size(); i++) {
			Map<String, String> person = persons.get(i);
			buffer.append(i + 1 + "、" + person.get("Name") + ",");
			buffer.append(person.get("DepartmentName"));
			buffer.append(",");
		}
		buffer.append("请告诉我数字。");
		addResponseVoiceItem(buffer.toString());
	}

	/**
	 * 根据人名获取这个人的信息
	 * 
	 * @param name
	 */
	private void queryPersonByName(String name) {
		// The name is turned into pinyin before the query, so matching is by pinyin; after the
		// first call the same list object is cleared and refilled, so every caller reads the
		// latest matches.
		if (persons == null) {
			persons = SQLTransaction.getInstance().queryPersonByPYName(
					ActivityUtil.hanZiPinYin(name));
		} else {
			persons.clear();
			persons.addAll(SQLTransaction.getInstance().queryPersonByPYName(
					ActivityUtil.hanZiPinYin(name)));
		}
	}

	/**
	 * 添加新日程
	 * 
	 * @param calInfo
	 */
	private void createSchedule(CalInfo calInfo) {
		// calInfo goes in as a Serializable with isAdd set, so the opened screen treats it as a
		// new schedule to edit.
		Bundle bundle = new Bundle();
		// scopeid comes from the navigation items in WorkCenterActivity and is used both in the
		// bundle and in the id string moduleid + "," + scopeid + ",".
		String scopeid = CalUtil
				.getSceduleScopeId(WorkCenterActivity.navItems);
		bundle.putSerializable("object", calInfo);
		bundle.putBoolean("isAdd", true);
		bundle.putString("scopeid", scopeid);
		bundle.putString("title", "新建日程");
		((WorkCenterPadActivity)activity).addFragment("4", scopeid, "新建日程", "", moduleid
				+ "," + scopeid + ",", R.id.right, false, bundle);
	}

	/**
	 * 找到名称对应的流程，直接进入流程
	 * 
	 * @param text
	 */
	private void doWorkFlow(final String text) {
		// The keyword is matched in the Chinese text or in its pinyin, so a recognition that gets
		// the characters wrong but the sound right still matches.
		if (text.contains("请假") || ActivityUtil.hanZiPinYin(text).contains("qingjia")) {
			keyWord = "请假";
		} else if (text.contains("出差") || ActivityUtil.hanZiPinYin(text).contains("chuchai")) {
			keyWord = "出差";
		} else if (text.contains("留言")
				|| ActivityUtil.hanZiPinYin(text).contains("liuyan")) {
			keyWord = "留言";
		}
		// With no keyword, the generic workflow list opens at once and no request is made.
		if (keyWord != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Reuses the existing list when there is one, so state 5 reads the same
						// object that this task fills.
						if (flowList != null) {
							flowList.clear();
						} else {
							flowList = new ArrayList<Map<String, String>>();
						}
						String url;
						if (keyWord == null) {
							// The plugin URL is derived from Constants.serverAdd by replacing
							// "/client.do", and the keyword is sent GBK-encoded.
							url = Constants.serverAdd.replace("/client.do",
									"/mobile/plugin/1/createwfdata.jsp");
						} else {
							url = Constants
									.serverAdd
									.replace(
											"/client.do",
											"/mobile/plugin/1/createwfdata.jsp?keyword="
													+ URLEncoder.encode(
															keyWord, "gbk"));
						}
						JSONObject json = EMobileHttpClient.getInstance(
								getActivity()).getAndGetJson(url);
						String errorno = JSonUtil
								.getString(json, "errorno");
						// A response that contains errorno leaves flowList empty, which
						// onPostExecute treats as no match.
						if (StringUtils.isBlank(errorno)) {
							// Each key of the response is read as an array of objects with name
							// and url; a key that is not such an array only logs its JSONException
							// and the loop goes on.
							Iterator<String> iterator = json.keys();
							while (iterator.hasNext()) {
								try {
									JSONArray jsonArray = json
											.getJSONArray(iterator.next());
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object = (JSONObject) jsonArray
												.get(i);
										Map<String, String> map = new HashMap<String, String>();
										map.put("name",
												object.getString("name"));
										map.put("url",
												object.getString("url"));
										flowList.add(map);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Several flows lead to state 5 and a spoken numbered list, one flow opens
					// directly, and none opens the generic create list.
					if (flowList.size() > 1) {
						action = 5;
						tipManyFlows(flowList.size(), keyWord);
					} else if (flowList.size() == 1) {
						createFlow(flowList.get(0));
					} else {
						createFlow(null);
					}
					// Cleared so that a later doWorkFlow call sees no leftover keyword before it
					// matches its own.
					keyWord = null;
					super.onPostExecute(result);
				}

			}.execute();
		} else {
			// Also reached when the text mentions a workflow but none of the three keywords.
			createFlow(null);
		}
	}

	/**
	 * 进入指定的流程，或进入流程选择的界面
	 * 
	 * @param flowMap
	 */
	@SuppressWarnings("deprecation")
	private void createFlow(Map<String, String> flowMap) {
		Bundle bundle = new Bundle();
		String url_relative;
		// A null map opens the create list page, passing its URL plus "create" as the id; a given
		// map joins the server base without "/client.do" to the flow's relative url; in both cases
		// the host's new_layout is hidden and create_in shown.
		if (flowMap == null) {
			url_relative = Constants.serverAdd.replace("/client.do",
					"/mobile/plugin/1/createlist.jsp");
			String title = this.getResources().getString(R.string.create_workflow_title);
			bundle.putString("title", this.getResources().getString(R.string.create_workflow_title));
			((WorkCenterPadActivity)activity).addFragment("1", "", title, url_relative, url_relative
					+ "create", R.id.right, false, bundle);
		} else {
			String title = flowMap.get("name");
			url_relative = Constants.serverAdd.replace("/client.do", "")
					+ flowMap.get("url");
			bundle.putString("title", flowMap.get("name"));
			((WorkCenterPadActivity)activity).addFragment("1", "", title, url_relative, url_relative,
					R.id.right, false, bundle);
		}
		((WorkCenterPadActivity)activity).new_layout.setVisibility(View.INVISIBLE);
		((WorkCenterPadActivity)activity).create_in.setVisibility(View.VISIBLE);
	}

	/**
	 * 提示用户流程选择
	 * 
	 * @param count
	 * @param name
	 */
	private void tipManyFlows(int count, String name) {
		// Numbers flows from 1 in flowList order, matching the index lookup in state 5.
		StringBuffer buffer = new StringBuffer();
		buffer.append("系统中有" + count + "个" + name + "流程：");
		for (int i = 0; i < flowList.size(); i++) {
			Map<String, String> flowMap = flowList.get(i);
			buffer.append(i + 1 + "、" + flowMap.get("name") + ",");
		}
		buffer.append("请告诉我数字。");
		addResponseVoiceItem(buffer.toString());
	}

	/**
	 * 通过语义理解之后进行微信操作
	 * 
	 * @param text
	 */
	private void doWeChat(String text) {
		// Only text containing the character for "to" is handled; any other text gets no feedback
		// here.
		if (text.contains("给")) {
			String content = null;
			String contentKey = null;
			// start is the position just after the first "to" character; the content key and the
			// name are searched only from there on.
			int start = text.indexOf("给") + 1;
			if (text.indexOf("内容是", start) != -1) {
				contentKey = "内容是";
			} else if (text.indexOf("说", start) != -1) {
				contentKey = "说";
			}
			String name;
			// With a content key, the text after the key is the content and the part between start
			// and the key is the name, e.g. "给A发微信说B" gives content "B", temp "A发微信" and so name
			// "A".
			if (contentKey != null) {
				content = text.substring(text.indexOf(contentKey, start)
						+ contentKey.length());
				String temp = text
						.substring(start,
								text.indexOf(contentKey, start));
				// Both send-chat phrasings are cut off so only the person's name remains for the
				// pinyin lookup.
				if (temp.contains("发微信")) {
					temp = temp.substring(0, temp.indexOf("发微信"));
				}
				if (temp.contains("发送微信")) {
					temp = temp.substring(0, temp.indexOf("发送微信"));
				}
				name = temp;
			} else {
				// With no content key, the name is whatever follows the first "to", cut at either
				// send-chat phrase, and content stays null.
				String temp = text.substring(text.indexOf("给") + 1);
				if (temp.contains("发微信")) {
					name = temp.substring(0, temp.indexOf("发微信"));
				} else if (temp.contains("发送微信")) {
					name = temp.substring(0, temp.indexOf("发送微信"));
				} else {
					name = temp;
				}
			}
			// Several matches park the content in contentTemp and wait in state 3 for a number.
			if (name != null) {
				queryPersonByName(name);
				if (persons.size() == 1) {
					toWeChat(persons.get(0).get("ID"), content);
				} else if (persons.size() > 1) {
					action = 3;
					contentTemp = content;
					tipManyPeople(persons.size(), name);
				} else {
					addResponseVoiceItem("找不到" + name);
				}
			} else {
				addErrorItem(getResources().getString(R.string.recognized_fail));
			}
		}
	}

	/**
	 * 调用微信
	 * 
	 * @param loginId
	 * @param contentString
	 */
	private void toWeChat(String loginId, String contentString) {
		// A blank login id does nothing, with no spoken or listed feedback.
		if (!StringUtils.isBlank(loginId)) {
			String ryudid = EMobileApplication.mPref
					.getString("ryudid", "");
			// The chat target id joins the person's login id and the stored ryudid preference with
			// "|".
			String targetId = loginId + "|" + ryudid;
			// A message is sent first only when there is content and the chat connection is up;
			// both send callbacks are empty, so a failed send is silent.
			if (StringUtil.isNotEmpty(contentString)
					&& ActivityUtil.isWeiXinConnect()) {
				final TextMessage txt = TextMessage.obtain(contentString);
				RongIM.getInstance()
						.getRongIMClient()
						.sendMessage(Conversation.ConversationType.PRIVATE, targetId, txt,
								"", "", new RongIMClient.SendMessageCallback() {
									@Override
									public void onSuccess(Integer arg0) {

									}

									@Override
									public void onError(Integer arg0,
											RongIMClient.ErrorCode arg1) {

									}
								},
								new RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {

									@Override
									public void onError(RongIMClient.ErrorCode arg0) {

									}

									@Override
									public void onSuccess(io.rong.imlib.model.Message txt) {
									}
								});
			}
			// The chat screen opens whether or not a message was sent, with isfromvoice set and
			// the same target id.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isfromvoice", true);
			bundle.putInt("chatType", 0);
			bundle.putString("mTargetId", targetId);
			((WorkCenterPadActivity)activity).addFragment("12", "", "", "", "12," + loginId,
					R.id.right, false, bundle);
		}
	}

	/**
	 * 语音拨号对的号码
	 * 
	 * @param person
	 */
	private void callPhone(final Map<String, String> person) {
		// Without a mobile number, action is left as it was and a spoken apology is given instead.
		if (!StringUtils.isBlank(person.get("mobile"))) {
			action = -1;
			final String content = "正在呼叫"
					+ person.get("DepartmentName")
					+ person.get("Name");
			// Dialing waits until the announcement finishes playing, so the speech is not cut off
			// by the dialer.
			mTts.startSpeaking(content, new SynthesizerListener() {
				@Override
				public void onBufferProgress(int arg0, int arg1, int arg2,
						String arg3) {
				}

				@Override
				public void onCompleted(SpeechError arg0) {
					listView.setSelection(listView.getBottom());
					// ACTION_DIAL opens the dialer with the number filled in; the user still
					// confirms the call.
					Uri uri = Uri.parse("tel:" + person.get("mobile"));
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					// The dialer is started only if some app can handle the intent; otherwise
					// nothing happens after the announcement.
					if (ActivityUtil
							.isExistIntentCanResponse(it, getActivity()))
						startActivity(it);
				}

				@Override
				public void onSpeakBegin() {
					addResultItem(2, content);
				}

				@Override
				public void onSpeakPaused() {
				}

				@Override
				public void onSpeakProgress(int arg0, int arg1, int arg2) {
				}

				@Override
				public void onSpeakResumed() {
				}

				@Override
				public void onEvent(int var1, int var2, int var3,
						Bundle var4) {
				}
			});
		} else {
			addResponseVoiceItem("对不起，找不到"
					+ person.get("Name") + "的手机号码");
		}
	}

	/**
	 * 添加语音识别结果或拨号结果
	 * 
	 * @param type
	 * @param content
	 */
	private void addResultItem(int type, String content) {
		// Type 1 rows hold what the user said and type 2 rows hold the assistant's replies; each
		// new row scrolls the list down.
		speechAdapter.addNewItem(type, content);
		listView.setSelection(listView.getBottom());
	}

	/**
	 * 显示语音发短信编辑框
	 * 
	 * @param person
	 */
	private void showMsgLayout(Map<String, String> person, String msgBody) {
		// The mobile number is stored as the tag of the name view, and sendMessage reads it back
		// from there.
		if (!StringUtils.isBlank(person.get("mobile"))) {
			messageLayout.setVisibility(View.VISIBLE);
			messageSenderView.setText(person.get("Name"));
			messageSenderView.setTag(person.get("mobile"));
			if (msgBody != null) {
				// A null body keeps whatever is already in the edit box, such as content set in
				// sendMessageByName.
				messageEditText.setText(msgBody);
			}
			listView.setSelection(listView.getBottom());
		} else {
			addResponseVoiceItem("对不起，找不到"
					+ person.get("Name") + "的手机号码");
		}
	}

	/**
	 * 隐藏语音发短信编辑框
	 */
	private void hideMsgLayout() {
		// Resetting action here ends any pending SMS state, so neither button leaves the dialogue
		// waiting.
		action = -1;
		messageLayout.setVisibility(View.GONE);
		messageSenderView.setText("");
		messageSenderView.setTag(null);
		messageEditText.setText("");
		listView.setSelection(listView.getBottom());
	}

	/**
	 * 调起发短信
	 */
	private void sendMessage() {
		// The number comes from the tag set by showMsgLayout; with no tag, tapping send does
		// nothing.
		String mobileNum = (String) messageSenderView.getTag();
		if (!StringUtils.isBlank(mobileNum)) {
			Uri uri = Uri.parse("smsto:" + messageSenderView.getTag());
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			String content = messageEditText.getText().toString();
			// A blank body is not added as an extra, so the SMS app opens with an empty message.
			if (!StringUtils.isBlank(content)) {
				it.putExtra("sms_body", content);
			}
			// The panel stays open when no app can take the intent, so the typed text is not lost.
			if (ActivityUtil.isExistIntentCanResponse(it, getActivity())) {
				startActivity(it);
				hideMsgLayout();
			}
		}
	}

	/**
	 * 语音反馈
	 * 
	 * @param content
	 */
	private void addResponseVoiceItem(final String content) {
		// The reply is added to the list when speaking starts, not before, so a reply that fails
		// to start is never listed.
		int code = mTts.startSpeaking(content, new MySynthesizerListener() {
			@Override
			public void onEvent(int var1, int var2, int var3, Bundle var4) {
			}

			@Override
			public void onSpeakEnd() {
				listView.setSelection(listView.getBottom());
				// Starting to listen again after the reply lets the user answer a pending question
				// without tapping the button.
				if (action != -1) {
					ret = mSpeechUnderstander.startUnderstanding(mRecognizerListener);
				}
			}

			@Override
			public void onSpeakStart() {
				addResultItem(2, content);
			}
		});
		// A nonzero start code means nothing will be spoken, so the loading frame is hidden and a
		// toast shown instead.
		if (code != 0) {
			stopLoadingAnimation();
			toastShow("服务器反馈失败");
		}
	}

	/**
	 * 添加错误item
	 * 
	 * @param content
	 */
	private void addErrorItem(String content) {
		// Error rows use the same type 2 as spoken replies but are shown without speech.
		addResultItem(2, content);
		listView.setSelection(listView.getBottom());
	}

	/**
	 * 识别监听器。
	 */
	private SpeechUnderstanderListener mRecognizerListener = new SpeechUnderstanderListener() {
		// oldvolume and level live in this listener and carry over between sessions; level starts
		// at 3000, the floor it is clamped to.
		int oldvolume = 0;
		int level = 3000;

		@Override
		public void onBeginOfSpeech() {
			Log.d(TAG, "onBeginOfSpeech");
			// Speech start lifts the wave to 3000, above the 2000 idle level.
			mClipDrawable.setLevel(3000);
		}

		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "onEndOfSpeech");
			// From end of speech until a result or error arrives, the loading animation shows that
			// the audio is being processed.
			startLoadingAnimation();
			mClipDrawable.setLevel(2000);
		}

		@Override
		public void onResult(UnderstanderResult result) {
			// The loading frame is hidden before parsing, because doAction may open other screens
			// or start speaking.
			stopLoadingAnimation();
			String text = result.getResultString();
			doJsonParaser(text);
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {

		}

		@Override
		public void onError(SpeechError error) {
			Log.d(TAG, "onError Code：" + error.getErrorCode());
			// An error returns to idle and asks the user to repeat; addResponseVoiceItem restarts
			// listening only if action is not -1.
			mClipDrawable.setLevel(2000);
			stopLoadingAnimation();
			addResponseVoiceItem("对不起，请您重新说一次！");
		}

		@Override
		public void onVolumeChanged(int volume, byte[] arg1) {
			Log.d(TAG, "onVolumeChanged：" + volume);
			// A louder frame raises the level by 700 and any other frame lowers it by 150, e.g.
			// from 3000 a rise gives 3700 and a later equal volume gives 3550.
			if (volume > oldvolume) {
				level = level + 700;
			} else if (volume <= oldvolume) {
				level = level - 150;
			}
			// Clamped to 3000 through 8000 before the jitter, so one loud burst cannot push the
			// wave off scale.
			if (level > 8000) {
				level = 8000;
			}
			if (level < 3000) {
				level = 3000;
			}
			// A random plus or minus 100 keeps the wave moving at steady volume, so the final
			// level lies between 2900 and 8100.
			int ran = (int) (Math.random() * 10);
			if (level <= 8000 && level >= 3000) {
				if (ran < 5) {
					level = level + 100;
				} else {
					level = level - 100;
				}
			}
			mClipDrawable.setLevel(level);
			oldvolume = volume;
		}
	};

	/**
	 * 参数设置
	 */
	public void setParam() {
		// 语言
		mSpeechUnderstander.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		// 设置语言区域
		mSpeechUnderstander.setParameter(SpeechConstant.ACCENT, "mandarin");
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mSpeechUnderstander.setParameter(SpeechConstant.VAD_BOS, "4000");

		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
		// 自动停止录音
		mSpeechUnderstander.setParameter(SpeechConstant.VAD_EOS, "1000");

		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mSpeechUnderstander.setParameter(SpeechConstant.ASR_PTT, "0");
	}

	/**
	 * toast提示框
	 * 
	 * @param str
	 */
	private void toastShow(String str) {
		// Uses the host activity as context, so it must only run while the fragment is attached.
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		// The listener, synthesizer and timer are shut down after the base teardown, and action is
		// set to -1 first so that the end of a reply does not start listening again.
		super.onDestroy();
		action = -1;
		mSpeechUnderstander.stopUnderstanding();
		mSpeechUnderstander.cancel();
		mTts.stopSpeaking();
		// 退出时释放连接
		mTts.destroy();
		// Stops the 300 ms ticks, so the handler gets no more wave messages after destruction.
		timer.cancel();
	}

	@Override
	public void firstNotLoadedDestroy() {

	}

}
