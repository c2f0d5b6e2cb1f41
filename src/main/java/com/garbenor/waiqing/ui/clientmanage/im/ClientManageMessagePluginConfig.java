/*
 * Registers a client-management message type whose received payload PropertysMessageTypeProcessor
 * parses into a Propertys object. The chat adapter gets a left and a right ClientManage view
 * provider for this type, and the shown text is the message content. Opening a message launches
 * the client detail screen with the cli_id and cli_name values read from that Propertys.
 */
package com.garbenor.waiqing.ui.clientmanage.im;

import android.content.Context;

import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageAdapter;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.im.PropertysMessageTypeProcessor;
import com.garbenor.waiqing.im.ui.FunMessagePluginConfig;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.ClientManageViewLeftProvider;
import com.garbenor.waiqing.ui.clientmanage.ClientManageViewRightProvider;

public class ClientManageMessagePluginConfig extends FunMessagePluginConfig
{
    public ClientManageMessagePluginConfig(int funId,
            String msgType, String bodyType)
    {
        super(funId,msgType);
        setBodyType(bodyType);
    }

    @Override
	public MessageTypeProcessor createMessageTypeProcessor()
	{
	    return new PropertysMessageTypeProcessor();
	}

	@Override
	public void onAddMessageViewProvider(IMMessageAdapter adapter)
	{
		adapter.addIMMessageViewProvider(new ClientManageViewLeftProvider(mMessageType));
		adapter.addIMMessageViewProvider(new ClientManageViewRightProvider(mMessageType));
	}

	@Override
	public String getContent(Context context, XMessage xmessage) {
		return xmessage.getContent();
	}

    @Override
    public void onOpenMessage(XMessage message, ChatActivity activity) {
        try{
            // If the extra object is null or is not a Propertys, the exception is printed and no
            // screen opens.
            Propertys propertys = (Propertys) message.getExtObj();
            ClientManageUtils.launchDetailActivity(activity, mFunId,
                    propertys.getStringValue("cli_id"), propertys.getStringValue("cli_name"));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
