package com.garbenor.waiqing.locate.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.Date;

/**
 * 旋转向量传感器获取拐角数据
 */
public class RotationVectorProvider extends OrientationProvider{

    /**
     * Receives every turn log line, in addition to logcat and the "sensor" file log.
     */
    public interface LogInterface{
        public void addLog(String log);
    }

    /**
     * A filtered heading more than 40 degrees from the baseline counts as a turn and starts one
     * GPS fix.
     */
    private static final float THRESHOLD = 40; // 设定阈值，可根据需要调整
    private float baselineAzimuth = 0; // 基准角度
    private long baselineAzimuthTime = System.currentTimeMillis(); // 基准角度时间
    /**
     * If the deviation from the baseline holds within 10 degrees of one value for over 10 s, the
     * baseline is re-based, so slow drift never adds up to a false turn.
     */
    private static final float STABLE_THRESHOLD = 10.0f; // 稳定性阈值，可根据需求调整
    private static final long STABILITY_DURATION = 10 * 1000; // 稳定性持续时间，单位为毫秒
    private long stableDifferenceAzimuthTime =0;//最近一次相同变化角度时间
    private float stableDifferenceAzimuth;//最近一次相同变化角度
    LocationManager locationManager;
    LocationListener locationListener;
    private float previousAngle = 0;
    /**
     * With P starting at 1, the first gain is about 0.999, so the first output is nearly the first
     * input. The gain then settles at 0.2, so each sample moves the estimate a fifth of the way.
     */
    private KalmanFilter kalmanfilter=new KalmanFilter(0.00005, 0.001);
    private final float[] temporaryQuaternion = new float[4];//临时四元数
    /**
     * Wall-clock ms. Samples before this time still feed the filter but are not compared with the
     * baseline.
     */
    private long ignoreTime=0;//当发生角度突变时，短时间内不记录，防止角度突变

    /**
     * Static, so one UI sink is shared by every instance. When null, lines go only to logcat and
     * file.
     */
    public static LogInterface uiloger=null;

    private void addLog(String log){
        Log.d("SensorDemo2",log);
        FileLogger.getInstance("sensor").log(log);
        if(uiloger!=null){
            uiloger.addLog(log);
        }
    }

    public RotationVectorProvider(SensorManager sensorManager, LocateService locateService) {
        super(sensorManager, locateService);
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
        locationManager = (LocationManager) service.getSystemService(service.LOCATION_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                FileLogger.getInstance("sensor_record").log(".");
                SensorManager.getRotationMatrixFromVector(currentOrientationRotationMatrix.matrix, sensorEvent.values);

                float[] or = new float[3];
                SensorManager.getOrientation(currentOrientationRotationMatrix.matrix, or);
                // or[0] is the azimuth in radians (-π..π), so angle is -180..180 degrees.
                float angle = (float) Math.toDegrees(or[0]);
                // Wrapped difference: going from 179 to -179 is a 2 degree step, not 358.
                double r= angleDifference((double) angle, (double) previousAngle);
                // This is updated even for discarded samples. After a real jump, the next sample
                // is compared with the new heading and accepted.
                previousAngle = angle;
                if(Math.abs(r)<=90) {//当角度突变超过90度时，丢弃
                    // Maps -180..180 to 0..360, e.g. -90 becomes 270.
                    setAzimuth((angle + 360) % 360);
                }
            }
    }

    private float lastAzimuth;

    private void setAzimuth(float azimuth) {
        String strDate = DateFormatUtils.getDateFormat("mm:ss.S").format(new Date(System.currentTimeMillis()));

        // The filter sees raw 0..360 values with no wrap handling. Crossing north (359 to 1)
        // sweeps the estimate through the values in between.
        float azimuth1 =(float)kalmanfilter.filter((double)azimuth);


        // Shortest angle to the baseline, 0..180: baseline 350 and filtered 10 give 340, then 20.
        float difference = Math.abs(azimuth1 - baselineAzimuth);

        if (difference > 180) {
            difference = 360 - difference;
        }

        // A raw step over 180 is the 0/360 wrap. Blocking 2 s lets the filter settle instead of
        // reporting its sweep as a turn. lastAzimuth starts at 0, so a first reading above 180
        // also starts the block.
        if (Math.abs(lastAzimuth-azimuth) > 180) {//当角度突变超过180时，丢弃两秒的数据
            ignoreTime = System.currentTimeMillis() + 2000;
        }

        lastAzimuth=azimuth;

        FileLogger.getInstance("sensor").log(strDate+" 实时值-" + azimuth+" 滤波值-"+azimuth1+" 变化值："+String.format("%.2f",difference));

        long g=System.currentTimeMillis();
        if (ignoreTime<g) {
            if (difference > THRESHOLD) {
                addLog(String.format("有效转弯: 上次稳定角度时间(%.2f,%s,%dms)", baselineAzimuth,DateFormatUtils.getDateFormat("mm:ss.S").format(new Date(baselineAzimuthTime)),g-baselineAzimuthTime));
                baselineAzimuth = azimuth1;
                baselineAzimuthTime=System.currentTimeMillis();
                notifyAzimuthChange(azimuth1);
                stableDifferenceAzimuth = 0;
                stableDifferenceAzimuthTime = g;
                sum = 0;
                sumcount = 0;
            } else {
                // The deviation is still near the window's reference, so it is added to the
                // average.
                if (Math.abs(difference - stableDifferenceAzimuth) < STABLE_THRESHOLD) {
                    sum += azimuth1;
                    sumcount++;
                    if (g - stableDifferenceAzimuthTime > STABILITY_DURATION) {
                        // sum is a long: each addition drops the fraction, and this division is
                        // integer division.
                        baselineAzimuth = sum / sumcount;
                        baselineAzimuthTime = System.currentTimeMillis();
                        stableDifferenceAzimuth = 0;
                        stableDifferenceAzimuthTime = g;
                        sum = 0;
                        sumcount = 0;
                        addLog("重置基准角度值："+baselineAzimuth);
                    } else {
                        Log.d("SensorDemo", "持续观察稳定性检查，剩余时间：" + (STABILITY_DURATION - g + stableDifferenceAzimuthTime));
                    }
                } else {
                    // The deviation moved, so a new window starts with this deviation as its
                    // reference.
                    stableDifferenceAzimuth = difference;
                    stableDifferenceAzimuthTime = g;
                    sum = 0;
                    sumcount = 0;
                }
            }
        }
    }

    private long sum=0;
    private long sumcount=0;

    private long LocationTime=0;

    private boolean isLocation = false;

    private void notifyAzimuthChange(float azimuth) {
        // At most one request per 10 s. LocationTime is stamped before the request, so turns
        // within 10 s are dropped even if the fix hasn't returned.
        if (System.currentTimeMillis() - LocationTime < 10000) {
            addLog("取消定位，定位间隔时间小于10秒");
            return;
        }
        addLog("开始定位");
        isLocation=true;
        LocationTime=System.currentTimeMillis();
        if(locationListener!=null){
            locationManager.removeUpdates(locationListener);
        }
        locationListener=null;
        XApplication.getMainThreadHandler().removeCallbacks(delayCancle);
        XApplication.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                XLocationManager.requestGetLocationGps(new XLocationManager.OnGetLocationListener() {
                    @Override
                    public void onGetLocationFinished(XLocation location, boolean success) {

                        // A non-GPS result is treated as failure. A null location keeps the
                        // reported flag.
                        if(location!=null) {//只接受GPS定位
                            if (!LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                                success=false;
                            }
                        }
                        addLog("返回了gps定位："+success+" "+(System.currentTimeMillis()-LocationTime)+"ms ");
                        if(success) {
                            FileLogger.getInstance("sensor").log("location :" + location);
                        }
                        isLocation=false;
                        if(success) {
                            service.addToCornerFillUpload(location,XApplication.getFixSystemTime()/1000);
                        }
                    }
                },10000,true,"转弯补点");
            }
        });

    }

    /**
     * Inputs are -180..180, so the raw difference stays within ±360 and one correction is enough:
     * 170 - (-170) = 340 becomes -20.
     */
    public static double angleDifference(double angle1, double angle2) {
        double difference = angle1 - angle2;

        // 将角度差限制在-180到180之间以考虑方向性差异
        if (difference > 180) {
            difference -= 360;
        } else if (difference < -180) {
            difference += 360;
        }

        return difference;
    }


    // 自定义卡尔曼滤波器类
    public class KalmanFilter {
        private double Q; // 过程噪声的协方差
        private double R; // 观测噪声的协方差
        private double x; // 状态估计值
        private double P; // 估计误差的协方差

        public KalmanFilter(double q, double r) {
            Q = q;
            R = r;
            x = 0;
            P = 1;
        }

        /**
         * Constant-state model: the prediction keeps x and only grows P by Q.
         */
        public double filter(double z) {
            // 预测
            double x_hat = x;
            double P_hat = P + Q;

            // 更新
            double K = P_hat / (P_hat + R); // 卡尔曼增益
            x = x_hat + K * (z - x_hat);
            P = (1 - K) * P_hat;

            return x; // 返回滤波后的值
        }
    }

    /**
     * Removes its own pending post and detaches any platform listener. notifyAzimuthChange cancels
     * it before each new request.
     */
    private Runnable delayCancle=new Runnable() {
        @Override
        public void run() {
            XApplication.getMainThreadHandler().removeCallbacks(delayCancle);
            if(locationListener!=null){
                locationManager.removeUpdates(locationListener);
            }
            locationListener=null;
        }
    };
}
