/*
 * Picks one location fix from a batch of LocateService.LocationInfo samples, using pairwise
 * straight-line distances from AMapUtils, each sample's accuracy and, in some paths, a previous
 * fix; it also filters samples against a circular fence around a work place. chooseBestFromOut
 * uses the gap between the batch's mean time and the last fix's time to choose a strategy. A large
 * gap goes to chooseBestFromFirstX, which falls back to chooseBestFromFirst below three samples;
 * otherwise the sample nearest the last fix wins via chooseBestFromIn, which chooseBestFromInX
 * also wraps with a spread check. Every chooser returns one of the input objects after writing a
 * tag naming the deciding rule into its `other` field, and some wrappers then prepend their own
 * tag. The only static state is the shared logger.
 */
package com.garbenor.waiqing.locate;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.garbenor.core.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseBestLocationUtil {


    /**
     * Log channel "locate"; only chooseBestFromOut writes to it.
     */
    private static FileLogger mLogger = FileLogger.getInstance("locate");

    /**
     * Builds an order-independent key for an index pair, smaller index first, so (2,0) and (0,2)
     * both give "0-2" and each unordered pair's distance is computed and stored once.
     */
    private static String generateKey(int a,int b){
        if (a > b){
            return String.format("%d-%d",b,a);
        }
        return String.format("%d-%d",a,b);
    }

    /**
     * Works on a copy of the list, so the caller's order is untouched. With three or more samples,
     * if any pair lies more than 1000 apart, it returns the sample with the smallest mean distance
     * to the others; otherwise it returns the one with the lowest accuracy value. For A-B 100, A-C
     * 1500 and B-C 1450, the means are A 800, B 775 and C 1475, so B wins.
     */
    public static LocateService.LocationInfo chooseBestFromFirstX(List<LocateService.LocationInfo> locationInfos){
        if (locationInfos.size() >= 3){
            List<LocateService.LocationInfo> list = new ArrayList<>(locationInfos);
             Map<String,Float> distance_map = new HashMap<>();
             boolean need_check_center = false;
             for(int i=0; i<list.size(); ++i){
                 for(int j=0; j<list.size(); ++j){
                     if (i == j){
                         continue;
                     }
                     String key = generateKey(i,j);
                     if (!distance_map.containsKey(key)){
                         // The i<j and j>i visits share one key, so each distance is computed
                         // once, and a single pair over 1000 is enough to switch to the centre
                         // rule.
                         Float distance = distanceOfLocationInfo(list.get(i),list.get(j));
                         distance_map.put(key,distance);
                         if (distance > 1000){
                             need_check_center = true;
                         }
                     }
                 }
             }
             if (need_check_center){//check center
                 List<CenterAndDistances> centerAndDistances = new ArrayList<>();
                 for(int i=0;i<list.size();++i){
                     float total_distance = 0f;
                     for(int j=0;j<list.size();++j){
                         if (i == j){
                             continue;
                         }
                         Float f = distance_map.get(generateKey(i,j));
                         if (f != null){
                             total_distance += f;
                         }
                     }
                     // Divides by n-1 because each sample has n-1 partners; n is at least 3 here,
                     // so the divisor is never zero.
                     centerAndDistances.add(new CenterAndDistances(list.get(i),total_distance/(list.size()-1)));
                 }
                 // Ascending mean; the sort is stable, so ties keep input order and the earlier
                 // sample wins.
                 Collections.sort(centerAndDistances, new Comparator<CenterAndDistances>() {
                     @Override
                     public int compare(CenterAndDistances locationInfo, CenterAndDistances t1) {
                         return Float.compare(locationInfo.average, t1.average);
                     }
                 });
                 LocateService.LocationInfo locationInfo = centerAndDistances.get(0).center;
                 locationInfo.other = "3点最中心";
                 return locationInfo;
             }else {
                 // Sorting the copy leaves the caller's list in its original order.
                 Collections.sort(list, new Comparator<LocateService.LocationInfo>() {
                     @Override
                     public int compare(LocateService.LocationInfo locationInfo, LocateService.LocationInfo t1) {
                         return Double.compare(locationInfo.accuracy, t1.accuracy);
                     }
                 });
                 LocateService.LocationInfo locationInfo = list.get(0);
                 locationInfo.other = "3点acc最小";
                 return locationInfo;
             }
        }else {
            // Fewer than three samples go to the fixed-size rules below.
            return chooseBestFromFirst(locationInfos);
        }
    }


    /**
     * With exactly three points, the entry with the largest mean distance to the others is dropped,
     * and the better accuracy of the remaining two wins. Two points: lower accuracy. Otherwise
     * item 0 is kept. Empty input throws.
     */
    public static LocateService.LocationInfo chooseBestFromFirst(List<LocateService.LocationInfo> locationInfos){
        // Each wrapper gets the two distances that involve its sample: f1 is first-second, f2
        // first-third and f3 second-third.
        if (locationInfos.size() == 3){
            List<CenterAndDistances> centerAndDistances = new ArrayList<>();
            LocateService.LocationInfo first = locationInfos.get(0);
            LocateService.LocationInfo second = locationInfos.get(1);
            LocateService.LocationInfo third = locationInfos.get(2);
            float f1 = distanceOfLocationInfo(first,second);
            float f2 = distanceOfLocationInfo(first,third);
            float f3 = distanceOfLocationInfo(second,third);
            centerAndDistances.add(new CenterAndDistances(first,f1,f2));
            centerAndDistances.add(new CenterAndDistances(second,f1,f3));
            centerAndDistances.add(new CenterAndDistances(third,f2,f3));
            Collections.sort(centerAndDistances, new Comparator<CenterAndDistances>() {
                @Override
                public int compare(CenterAndDistances centerAndDistances, CenterAndDistances t1) {
                    return Float.compare(centerAndDistances.average, t1.average);
                }
            });
            // After the ascending sort, index 2 holds the largest mean, so only the two samples
            // closest to the others remain for the accuracy comparison.
            centerAndDistances.remove(2);
            Collections.sort(centerAndDistances, new Comparator<CenterAndDistances>() {
                @Override
                public int compare(CenterAndDistances centerAndDistances, CenterAndDistances t1) {
                    return Double.compare(centerAndDistances.center.accuracy, t1.center.accuracy);
                }
            });
            LocateService.LocationInfo locationInfo = centerAndDistances.get(0).center;
            locationInfo.other = "3点最中心";
            return locationInfo;
        }else if (locationInfos.size() == 2) {
            // Sorts the caller's list in place, so its order changes when it has exactly two
            // entries.
            Collections.sort(locationInfos, new Comparator<LocateService.LocationInfo>() {
                @Override
                public int compare(LocateService.LocationInfo locationInfo, LocateService.LocationInfo t1) {
                    return Double.compare(locationInfo.accuracy, t1.accuracy);
                }
            });
            LocateService.LocationInfo locationInfo = locationInfos.get(0);
            locationInfo.other = "2点acc最小";
            return locationInfo;
        }
        // Reached for one entry and also for four or more; an empty list throws here.
        LocateService.LocationInfo locationInfo = locationInfos.get(0);
        locationInfo.other = "1点保留";
        return locationInfo;
    }


    /**
     * Like chooseBestFromFirstX, but a tight cluster, with no pair over 1000 apart, defers to the
     * sample nearest lastLocationInfo. A spread-out set still takes the most central sample,
     * because distance to the last fix cannot reject an outlier there.
     */
    public static LocateService.LocationInfo chooseBestFromInX(List<LocateService.LocationInfo> locationInfos, LocateService.LocationInfo lastLocationInfo){
        if (locationInfos.size() >= 3){
            List<LocateService.LocationInfo> list = new ArrayList<>(locationInfos);
            Map<String,Float> distance_map = new HashMap<>();
            boolean need_check_center = false;
            for(int i=0; i<list.size(); ++i){
                for(int j=0; j<list.size(); ++j){
                    if (i == j){
                        continue;
                    }
                    String key = generateKey(i,j);
                    if (!distance_map.containsKey(key)){
                        Float distance = distanceOfLocationInfo(list.get(i),list.get(j));
                        distance_map.put(key,distance);
                        if (distance > 1000){
                            need_check_center = true;
                        }
                    }
                }
            }
            if (!need_check_center) {
                LocateService.LocationInfo locationInfo = chooseBestFromIn(list, lastLocationInfo);
                // chooseBestFromIn has already set its own tag, so the prefix must be added after
                // that call or it would be overwritten.
                locationInfo.other = "3点间距近->"+locationInfo.other;
                return locationInfo;
            }else {//check center
                List<CenterAndDistances> centerAndDistances = new ArrayList<>();
                for(int i=0;i<list.size();++i){
                    float total_distance = 0f;
                    for(int j=0;j<list.size();++j){
                        if (i == j){
                            continue;
                        }
                        Float f = distance_map.get(generateKey(i,j));
                        if (f != null){
                            total_distance += f;
                        }
                    }
                    centerAndDistances.add(new CenterAndDistances(list.get(i),total_distance/(list.size()-1)));
                }
                Collections.sort(centerAndDistances, new Comparator<CenterAndDistances>() {
                    @Override
                    public int compare(CenterAndDistances locationInfo, CenterAndDistances t1) {
                        return Float.compare(locationInfo.average, t1.average);
                    }

                });
                LocateService.LocationInfo locationInfo = centerAndDistances.get(0).center;
                locationInfo.other = "3点间距远->3点最中心";
                return locationInfo;
            }
        }else {
            // Handles zero to two samples; an empty list makes chooseBestFromIn throw.
            LocateService.LocationInfo locationInfo = chooseBestFromIn(locationInfos,lastLocationInfo);
            locationInfo.other = "不足3点->"+locationInfo.other;
            return locationInfo;
        }
    }

    /**
     * Linear scan keeping the first sample with the strictly smallest distance to
     * lastLocationInfo, so ties go to the earlier sample. A non-empty list is required because
     * best stays null otherwise.
     */
    public static LocateService.LocationInfo chooseBestFromIn(List<LocateService.LocationInfo> locationInfos, LocateService.LocationInfo lastLocationInfo){
        LocateService.LocationInfo best = null;
        float shortestDistance = Float.MAX_VALUE;
        for(LocateService.LocationInfo locationInfo : locationInfos){
            float distance = distanceOfLocationInfo(locationInfo,lastLocationInfo);
            if (distance < shortestDistance){
                shortestDistance = distance;
                best = locationInfo;
            }
        }
        best.other = "离上次最近";
        return best;
    }


    /**
     * The list must be non-empty: the mean time is computed with long division before the size
     * check runs.
     */
    public static LocateService.LocationInfo chooseBestFromOut(List<LocateService.LocationInfo> locationInfos, LocateService.LocationInfo lastLocationInfo){
        long total_time = 0;
        for (LocateService.LocationInfo locationInfo : locationInfos){
            total_time += locationInfo.time;
        }
        // Uses the integer mean of the sample times minus the last fix's time. Only a gap over
        // 600, in the same units as `time`, together with at least three samples, takes the
        // first-fix path.
        if (total_time/locationInfos.size()-lastLocationInfo.time > 60*10 && locationInfos.size() >= 3){
            LocateService.LocationInfo locationInfo = chooseBestFromFirstX(locationInfos);
            locationInfo.other = "间隔大于10->"+locationInfo.other;
            mLogger.log("storeLocations chooseBestFromOut 1:%s", locationInfo.toString());
            return locationInfo;
        }else {
            LocateService.LocationInfo locationInfo = chooseBestFromIn(locationInfos,lastLocationInfo);
            mLogger.log("storeLocations chooseBestFromOut 3:%s", locationInfo.toString());
            return locationInfo;
        }
    }


    /**
     * Returns the samples within dRange of workPlace. If none qualify and at least two were given,
     * it returns the whole input list, the same object and not a copy, when the samples are
     * tightly clustered. An empty validList means rejection.
     */
    public static List<LocateService.LocationInfo> checkLocationIsInFence(List<LocateService.LocationInfo> complexList, LocateService.LocationInfo workPlace, int range){
        // Both thresholds scale linearly with range using integer arithmetic; range 90 gives
        // dRange 3000 and sRange 1000, and range 100 gives 3333 and 1111.
        int dRange = range * 6000 / 180;
        int sRange = range * 2000 / 180;

        List<LocateService.LocationInfo> validList = new ArrayList<>();

        for (LocateService.LocationInfo complex : complexList) {
            float distance = ChooseBestLocationUtil.distanceOfLocationInfo(complex, workPlace);
            if (distance <= dRange) {
                validList.add(complex);
            }
        }

        if (complexList.size() >= 2 && validList.size() == 0) {
            long totalDis = 0;
            // Sums consecutive distances around a closed loop: index 0 pairs with the last
            // element, so n samples give n edges. Each float is truncated when added to the long
            // total.
            for (int index = 0; index < complexList.size(); index++) {
                if(index > 0) {
                    totalDis += ChooseBestLocationUtil.distanceOfLocationInfo(complexList.get(index - 1), complexList.get(index));
                } else {
                    totalDis += ChooseBestLocationUtil.distanceOfLocationInfo(complexList.get(complexList.size() - 1), complexList.get(index));
                }
            }
            // Mean edge length against sRange; with range 100, three samples 300 apart total 900,
            // giving a mean of 300 < 1111, so all three are accepted.
            if (totalDis / complexList.size() < sRange) {
                validList = complexList;
            }
        }

        return validList;
    }

    public static float distanceOfLocationInfo(LocateService.LocationInfo a, LocateService.LocationInfo b){
        // Only lat and lng are used; accuracy and time play no part in the distance.
        LatLng start = new LatLng(a.lat,a.lng);
        LatLng end = new LatLng(b.lat,b.lng);
        return AMapUtils.calculateLineDistance(end,start);
    }

    /**
     * Pairs a sample with its mean distance to the others, which is the sort key in the centre
     * rules.
     */
    static class CenterAndDistances {
        public float distance1;
        public float distance2;
        public float average;
        public LocateService.LocationInfo center;

        /**
         * Used by the exactly-three path, where each sample has two partner distances and the
         * average is their midpoint.
         */
        public CenterAndDistances(LocateService.LocationInfo locationInfo, float distance1, float distance2) {
            center = locationInfo;
            this.distance1 = distance1;
            this.distance2 = distance2;
            average = (distance1 + distance2) / 2;
        }

        /**
         * Used by the n-sample paths, which pass a precomputed mean; distance1 and distance2 stay
         * 0 here.
         */
        public CenterAndDistances(LocateService.LocationInfo locationInfo, float average) {
            center = locationInfo;
            this.average = average;
        }
    }
}
