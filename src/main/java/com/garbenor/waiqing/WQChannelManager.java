/*
 * Holds the selected login channel and applies it. Each ChannelType constant bundles a name string
 * resource, a login Activity class and a list of server id/name pairs. Selecting a channel saves
 * its ordinal under "login_channel", replaces the URLUtils server list with the channel's servers
 * sharing one NormalServerHandler, sets the application's login class, and shows the advisory
 * hotline only for QiYe. The constructor restores the saved value, so fromInt's mapping must stay
 * aligned with the enum order.
 */
package com.garbenor.waiqing;

import android.app.Activity;

import com.garbenor.core.NameObject;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.LoginWithQuanGuoYiDongActivity;

import java.util.Arrays;
import java.util.List;

/**
 * 登录渠道管理器, 对 3 种渠道（QiYe/YiDong/GanSu）的切换集中管理
 * 切换渠道时: 保存渠道、重新注册 {@link URLUtils} 的 server 列表、切换登录页
 */
public class WQChannelManager {
    /**
     * Created lazily under the class lock in instance(); constructing any instance reapplies the
     * saved channel to the global server list and login class.
     */
    private static WQChannelManager wqChannelManager;

    /**登录渠道类型*/
    public enum ChannelType {
        QiYe(com.garbenor.waiqing_core.R.string.channel_name_qiye, LoginActivity.class, Arrays.asList(
                new NameObject("http://prod.server.example/xz", "正式服务器"),
                new NameObject("http://test.server.example/xz", "测试服务器"),
                new NameObject("http://demo.server.example/xz", "升级服务器"),
                new NameObject("http://dev.server.example/xz", "开发服务器"))),
        YiDong(com.garbenor.waiqing_core.R.string.channel_name_yidong, LoginWithQuanGuoYiDongActivity.class, Arrays.asList(
                new NameObject("http://gs.server.example/xz", "甘肃正式服务器")
        )),
        GanSu(com.garbenor.waiqing_core.R.string.channel_name_gansu, LoginActivity.class, Arrays.asList(
                new NameObject("http://gs.server.example/xz", "甘肃正式服务器"))
        );

        /**获取ChannelType对应渠道名*/
        public String getName() {
            // Resolved through the application context on each call rather than cached.
            return XApplication.getApplication().getString(nameRes);
        }

        private final int nameRes;

        public List<NameObject> getValues() {
            return values;
        }

        /**服务器地址*/
        private final List<NameObject> values;
        /**登录Activity和ChannelType是绑定的*/
        private final Class<? extends Activity> loginClass;

        ChannelType(int nameRes, Class<? extends Activity> loginClass, List<NameObject> values) {
            this.nameRes = nameRes;
            this.loginClass = loginClass;
            this.values = values;
        }

        /**从int获取ChannelType，未知值按 QiYe 处理
         * 0 QiYe
         * 1 YiDong
         * 2 GanSu
         * */
        public static ChannelType fromInt(int value) {
            // Cases 0–2 match the declaration order used by ordinal(); any other value, such as -1
            // or 5, falls back to QiYe.
            switch (value) {
                case 0:
                    return QiYe;
                case 1:
                    return YiDong;
                case 2:
                    return GanSu;
                default:
                    return QiYe;
            }
        }

    }

    /**当前渠道*/
    private ChannelType channelType;

    /**单例*/
    public static synchronized WQChannelManager instance() {
        if (wqChannelManager == null) {
            wqChannelManager = new WQChannelManager();
        }
        return wqChannelManager;
    }

    public WQChannelManager() {
        // Defaults to 0 (QiYe) when nothing is saved yet; setChannelType then writes the resolved
        // value back.
        setChannelType(ChannelType.fromInt(WQSharedPreferenceDefine.getIntValue("login_channel", 0)));
    }

    /** 获取当前 channel 类型 */
    public ChannelType getChannelType() {
        return channelType;
    }

    /** 切换 channel: 保存渠道 + 注册 server + setLoginClass + 切 LoginActivity.ShowAdvisoryHotline */
    public void setChannelType(ChannelType type) {
        channelType = type;
        // Stores the ordinal, so reordering the constants would change which channel an already
        // saved value restores.
        WQSharedPreferenceDefine.setIntValue("login_channel", channelType.ordinal());
        NormalServerHandler o = new NormalServerHandler();
        // Cleared first so no servers from the previous channel remain registered.
        URLUtils.clearServer();
        for (NameObject nameObject : channelType.getValues()) {
            URLUtils.addServer(nameObject.getId(), nameObject.getName(), o);
        }
        WQApplication.setLoginClass(channelType.loginClass);
        // A static flag that is reset on every switch: true only for QiYe.
        LoginActivity.ShowAdvisoryHotline = channelType == ChannelType.QiYe;
    }

}
