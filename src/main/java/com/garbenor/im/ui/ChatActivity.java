package com.garbenor.im.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.MessagePlugin;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.waiqing_core.R;

/**
 * The chat with one user ("id", "name"): its messages (each message plugin adds its plugin to the
 * screen, its views to the adapter and its opener), new ones as they come, and a text to send (the
 * app's send plugins add theirs to the screen).
 * Tapping a message opens it through the opener of its type.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/** Adds the view providers of its messages to the chat's adapter. */
	public static interface AddMessageViewProviderPlugin extends ActivityBasePlugin{
		public void onAddMessageViewProvider(IMMessageAdapter adapter);
	}

	/** Told once the chat screen is set up. */
	public static interface ChatActivityInitFinishPlugin extends ActivityBasePlugin{
		public void onChatActivityInitFinish(ChatActivity activity);
	}

	/** Opens a tapped message of its type. */
	public static interface MessageOpener{
		public void onOpenMessage(XMessage msg, ChatActivity activity);
	}

	protected String mId;
	protected String mName;
	private IMMessageAdapter mAdapter;
	private ListView mListView;
	private EditText mEditText;
	private final SparseArray<MessageOpener> mMapTypeToOpener = new SparseArray<MessageOpener>();

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getIntent().getStringExtra("name");
		ba.mActivityLayoutId = R.layout.activity_chat;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		super.onCreate(savedInstanceState);
		for(MessagePlugin p : XApplication.getManagers(MessagePlugin.class)){
			ActivityBasePlugin plugin = p.getConfig().createChatActivityPlugin(this);
			if(plugin != null){
				registerPlugin(plugin);
			}
		}
		for(AddChatSendPlugin p : XApplication.getManagers(AddChatSendPlugin.class)){
			SendPlugin plugin = p.onCreateChatSendPlugin(this);
			if(plugin != null){
				registerPlugin(plugin);
			}
		}
		mAdapter = new IMMessageAdapter(this);
		for(AddMessageViewProviderPlugin p : getPlugins(AddMessageViewProviderPlugin.class)){
			p.onAddMessageViewProvider(mAdapter);
		}
		mListView = (ListView)findViewById(R.id.lv);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mEditText = (EditText)findViewById(R.id.etInput);
		findViewById(R.id.btnSend).setOnClickListener(this);
		mAdapter.replaceAll(RecentChatManager.getInstance().getMessages(mId));
		RecentChatManager.getInstance().clearUnreadMessageCount(mId);
		addAndManageEventListener(EventCode.HandleRecentChat);
		for(ChatActivityInitFinishPlugin p : getPlugins(ChatActivityInitFinishPlugin.class)){
			p.onChatActivityInitFinish(this);
		}
	}

	public String getId(){
		return mId;
	}

	public void registerMessageOpener(int messageType, MessageOpener opener){
		mMapTypeToOpener.put(messageType, opener);
	}

	/**
	 * Draws the messages again (obj: what changed, or null for all).
	 */
	public void redrawMessage(Object obj){
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if(item instanceof XMessage){
			XMessage msg = (XMessage)item;
			MessageOpener opener = mMapTypeToOpener.get(msg.getType());
			if(opener != null){
				opener.onOpenMessage(msg, this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSend){
			String text = mEditText.getText().toString().trim();
			if(TextUtils.isEmpty(text)){
				return;
			}
			mEditText.setText(null);
			IMKernel.getInstance().sendTextMessage(mId, mName, text);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == EventCode.HandleRecentChat){
			XMessage msg = event.findParam(XMessage.class);
			if(msg != null && TextUtils.equals(mId, msg.getUserId())){
				mAdapter.addItem(msg);
				RecentChatManager.getInstance().clearUnreadMessageCount(mId);
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		}
	}
}
