/*
 * Loads every belong period once into a per-type cache and, given a period, returns the period one
 * index before it, wrapping index 1 to the type's highest index.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReportPeroidApplicationService {

    /**
     * Period type number to a map from index (as text) to period.
     */
    private Map<String,Map<String,DynamicObject>> peroidMap = new HashMap<String,Map<String,DynamicObject>>(16);

    /**
     * Highest index per type; the query sorts by index descending, so the first one seen per type
     * is kept.
     */
    private Map<String,Integer> typeMaxIndex = new HashMap<String,Integer>(4);

    /**
     * Single shared instance; the cache is filled once and not reloaded, so periods added later
     * are not seen.
     */
    private static ReportPeroidApplicationService computer;


    private  ReportPeroidApplicationService(){
        HRBaseServiceHelper peroidHelper = new HRBaseServiceHelper("soehrr_belongperiod");
        DynamicObject[] periodObjs = peroidHelper.query("id,name,number,periodtype,index",new QFilter[0],"index desc");
        Arrays.asList(periodObjs).forEach(peroid ->{
             String periodtypeNumber = peroid.getDynamicObject("periodtype").getString("number");
             int val = peroid.getInt("index");
            if(!typeMaxIndex.containsKey(periodtypeNumber)){
                typeMaxIndex.put(periodtypeNumber,val);
            }
            Map<String,DynamicObject> map  = null;
            if(!peroidMap.containsKey(periodtypeNumber)){
                map = new HashMap<String, DynamicObject>(16);
            }else{
                map = peroidMap.get(periodtypeNumber);
            }
            map.put(String.valueOf(val),peroid);
            peroidMap.put(periodtypeNumber,map);
        });
    }


    /**
     * Synchronized so that concurrent first calls build the cache only once.
     */
    public static synchronized ReportPeroidApplicationService getInstance(){
            if(computer == null){
                computer = new ReportPeroidApplicationService();
            }
            return computer;

    }

    /**
     * For example, index 5 returns index 4 of the same type. Index 1 returns the type's highest
     * index, e.g. 12. A missing type or index returns null.
     */
    public DynamicObject compute(DynamicObject peroid){
        String periodtypeNumber = peroid.getDynamicObject("periodtype").getString("number");
        int val = peroid.getInt("index");
        int lastVal = val-1;
        if(val == 1){
            lastVal = typeMaxIndex.getOrDefault(periodtypeNumber, 0);
        }
        Map<String,DynamicObject>  typePeroids = peroidMap.getOrDefault(periodtypeNumber, Collections.emptyMap());
        return typePeroids.get(String.valueOf(lastVal));
    }

}
