/*
 * Registers a chat message type for client approval notices with the IM layer. The constructor
 * fixes the function id, message type and body type. When an adapter is set up, one UI delegate is
 * wired to an HTTP detail runner under a fixed event code and handed to both card providers. The
 * list text is the raw message content, and opening a message reads the id and client name from
 * its attached object.
 */
package com.garbenor.waiqing.ui.clientmanage.im;

import android.content.Context;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageAdapter;
import com.garbenor.waiqing.im.ui.FunMessagePluginConfig;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;

/**
 * 客户审批通知 messageType 注册。
 *
 *  createMessageTypeProcessor() 生成消息 extObj 为 DoVerityItem。
 *  卡片显示委托给 DoVerifyViewLeftProvider / DoVerifyViewRightProvider。
 *  onOpenMessage 跳转详情。
 */
public class ClientManageDoVerifyMessagePluginConfig extends FunMessagePluginConfig {

    public ClientManageDoVerifyMessagePluginConfig(int funId, String messageType, String bodyType) {
        super(funId, messageType);
        setBodyType(bodyType);
    }

    @Override
    public MessageTypeProcessor createMessageTypeProcessor() {
        return new DoVerifyMessageTypeProcessor();
    }

    @Override
    public void onAddMessageViewProvider(IMMessageAdapter adapter) {
        // The adapter's context is cast to ChatActivity, so an adapter hosted elsewhere throws
        // ClassCastException here.
        DoVerifyViewLeftProvider.DoVerifyViewUIDelegate detailHelper = new DoVerifyViewLeftProvider.DoVerifyViewUIDelegate((ChatActivity) adapter.getContext());
        // The delegate is configured before the providers are built, so both providers share one
        // delegate that is already wired.
        onInitApplyUIDelegate(detailHelper);

        adapter.addIMMessageViewProvider(new DoVerifyViewLeftProvider(mMessageType, detailHelper));
        adapter.addIMMessageViewProvider(new DoVerifyViewRightProvider(mMessageType, detailHelper));
    }

    /**
     * 注册详情 Runner 与 detail handler。
     */
    protected void onInitApplyUIDelegate(DoVerifyViewLeftProvider.DoVerifyViewUIDelegate applyUIDelegate) {
        // The runner fetches DoVerityItem objects and sends the id under the "cli_id" key. It is
        // registered again on each call of onAddMessageViewProvider.
        AndroidEventManager.getInstance().registerEventRunner(getDetailCode(),
                new SimpleGetDetailRunner(getDetailCode(), DoVerityItem.class)
                        .setIdHttpKey("cli_id"));
        // The delegate and its handler use the same event code as the runner, so a detail request
        // and its result are matched under one code.
        applyUIDelegate.setDetailEventCode(getDetailCode())
                .addApplyEventHandler(getDetailCode(), new DoVerifyViewLeftProvider.DetailDoVerifyEventHandler());
    }

    @Override
    public String getContent(Context context, XMessage xMessage) {
        return xMessage.getContent();
    }

    /** 点击消息跳转客户详情。 */
    @Override
    public void onOpenMessage(XMessage message, ChatActivity activity) {
        try {
            // A null extObj, or one that is not a DoVerityItem, throws here. The exception is
            // caught and only printed, so the tap does nothing.
            DoVerityItem item = (DoVerityItem) message.getExtObj();
            ClientManageUtils.launchDetailActivity(activity, mFunId, item.getId(), item.getCliName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is the single source of the event code that the runner, the delegate and the
     * handler share.
     */
    private String getDetailCode() {
        return "/client/clientele/ApprovalInfo";
    }
}
