/*
 * Holds the message template of a cyclic collect task as fastjson reads and writes it through the
 * getters and setters. The three channel flags are bound to the upper-case keys EMAIL, SMS and SYS
 * by annotations on both accessors of each pair, and absent keys leave primitives at false or 0.
 */
package kd.sihc.soehrr.common.entity.cyccollecttask;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message template of a cyclic collect task (soehrr_cyccollecttask.msgcontent_tag, JSON):
 * contents per channel, the channels to send on (EMAIL, SMS, SYS), the template's use scene and
 * number, and the receivers as {exeunitId: [employeeIds]}.
 */
public class MessageTemplateDO {

    private String emailContent;

    private String smsContent;

    private String systemContent;

    /**
     * Stays 0 when the JSON carries no use scene.
     */
    private long usesceneId;

    private String tempNumber;

    private String emailTitle;

    /**
     * Each channel flag is false unless the JSON or a setter turns it on.
     */
    private boolean email;

    private boolean sms;

    private boolean sys;

    /**
     * Starts as an empty map, so the getter returns a non-null map unless setRecieverInfo is given
     * null.
     */
    private Map<Long, List<Long>> recieverInfo = new HashMap<>(16);

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getSystemContent() {
        return systemContent;
    }

    public void setSystemContent(String systemContent) {
        this.systemContent = systemContent;
    }

    public long getUsesceneId() {
        return usesceneId;
    }

    public void setUsesceneId(long usesceneId) {
        this.usesceneId = usesceneId;
    }

    public String getTempNumber() {
        return tempNumber;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }

    /**
     * Naming the key on both the getter and the setter makes writing and parsing use the same
     * "EMAIL" key.
     */
    @JSONField(name = "EMAIL")
    public boolean getEMAIL() {
        return email;
    }

    @JSONField(name = "EMAIL")
    public void setEMAIL(boolean email) {
        this.email = email;
    }

    @JSONField(name = "SMS")
    public boolean getSMS() {
        return sms;
    }

    @JSONField(name = "SMS")
    public void setSMS(boolean sms) {
        this.sms = sms;
    }

    @JSONField(name = "SYS")
    public boolean getSYS() {
        return sys;
    }

    @JSONField(name = "SYS")
    public void setSYS(boolean sys) {
        this.sys = sys;
    }

    public Map<Long, List<Long>> getRecieverInfo() {
        return recieverInfo;
    }

    /**
     * Keeps the given map itself, so later changes to it show through the getter.
     */
    public void setRecieverInfo(Map<Long, List<Long>> recieverInfo) {
        this.recieverInfo = recieverInfo;
    }
}
