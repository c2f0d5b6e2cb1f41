/*
 * Debug screen for editing a proxy IP and port, stored through WQSharedPreferenceDefine under
 * "proxy_ip" and "proxy_port", and for opening a web install screen found by class name.
 * onInitAttribute supplies the title and layout; onCreate binds the views and fills both fields
 * from the stored values. Save validates the input before writing, and clear blanks both the
 * fields and the stored values.
 */
package com.garbenor.waiqing.test;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing_core.R;

public class XbDebugActivity extends BaseActivity {

    private EditText etProxyIp;
    private EditText etProxyPort;
    private Button btnProxySave;
    private Button btnProxyClear;
    private Button btnX5Install;

    @Override
    protected void onInitAttribute(BaseAttribute attribute) {
        super.onInitAttribute(attribute);
        attribute.mTitleText = "Debug";
        attribute.mActivityLayoutId = R.layout.activity_xbdebug;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        etProxyIp = (EditText) findViewById(R.id.etProxyIp);
        etProxyPort = (EditText) findViewById(R.id.etProxyPort);
        btnProxySave = (Button) findViewById(R.id.btnProxySave);
        btnProxyClear = (Button) findViewById(R.id.btnProxyClear);
        btnX5Install = (Button) findViewById(R.id.btnX5Install);
        
        // Defaults to an empty string, so both fields start blank when nothing has been saved.
        String proxyIp = WQSharedPreferenceDefine.getStringValue("proxy_ip", "");
        String proxyPort = WQSharedPreferenceDefine.getStringValue("proxy_port", "");
        etProxyIp.setText(proxyIp);
        etProxyPort.setText(proxyPort);
        
        btnProxySave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so whitespace-only input counts as empty.
                String ip = etProxyIp.getText().toString().trim();
                String port = etProxyPort.getText().toString().trim();
                
                if (TextUtils.isEmpty(ip)) {
                    Toast.makeText(XbDebugActivity.this, "请输入IP地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(port)) {
                    Toast.makeText(XbDebugActivity.this, "请输入端口", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The port must parse as an int in 1–65535. "8080" passes, "0" or "70000" shows
                // the range message, and "80a" shows the format message; nothing is saved in those
                // cases. The IP is only checked for being non-empty.
                try {
                    int portNum = Integer.parseInt(port);
                    if (portNum < 1 || portNum > 65535) {
                        Toast.makeText(XbDebugActivity.this, "端口范围为1-65535", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(XbDebugActivity.this, "端口格式错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The port is stored as the trimmed text, not the parsed number; "08080" passes
                // the check and is kept as "08080".
                WQSharedPreferenceDefine.setStringValue("proxy_ip", ip);
                WQSharedPreferenceDefine.setStringValue("proxy_port", port);
                Toast.makeText(XbDebugActivity.this, "代理设置已保存", Toast.LENGTH_SHORT).show();
            }
        });
        
        btnProxyClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etProxyIp.setText("");
                etProxyPort.setText("");
                // Cleared by storing empty strings, which match the "" default read at startup.
                WQSharedPreferenceDefine.setStringValue("proxy_ip", "");
                WQSharedPreferenceDefine.setStringValue("proxy_port", "");
                Toast.makeText(XbDebugActivity.this, "代理设置已清除", Toast.LENGTH_SHORT).show();
            }
        });
        
        btnX5Install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Resolved by name at run time; if the class is absent, the exception is
                    // printed and nothing is launched.
                    Class<?> clazz = Class.forName("com.garbenor.web.X5InstallActivity");
                    SystemUtils.launchActivity(XbDebugActivity.this, clazz);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
