/*
 * A holder for watermark settings in public fields; isLocation returns islocation.
 */
package com.garbenor.web.data;

public class WaterConfig {
    public String tel;
    public String name;
    public String moduleName;
    public String size;
    public String time;
    public boolean islocation;

    public boolean isLocation(){
        return islocation;
    }
}
