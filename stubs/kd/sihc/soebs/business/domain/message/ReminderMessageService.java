/* Replacement for the sibling module. */
/*
 * Sends reminder messages. Each message becomes a row of
 * entity "soebs_sentmessage" in the in-memory store, so a run can show what went out:
 * {channel (EMAIL/SMS/MC), botype, busobjid (ids joined by ","), receiveremail, receiverphone,
 * receiver (user id), title, content, customparams (JSON), sendtime, status, failreason}.
 * status is "sent", or "failed" when the channel's address is missing: an e-mail address for
 * EMAIL, a phone for SMS, a user id (not 0) for MC.
 */
package kd.sihc.soebs.business.domain.message;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.DataStore;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public class ReminderMessageService {
    private static final String ENTITY = "soebs_sentmessage";

    public static void batchSendMessage(List<MessageContentDO> messages) {
        Date now = new Date();
        for (MessageContentDO message : messages) {
            MessageChannels channel = message.getMessageChannel();
            DynamicObject row = new DynamicObject(new DynamicObjectType(ENTITY));
            row.set("channel", channel == null ? null : channel.name());
            row.set("botype", message.getBoType());
            row.set("busobjid", message.getBusObjId() == null ? null : joined(message.getBusObjId()));
            row.set("receiveremail", message.getReceiverEmail());
            row.set("receiverphone", message.getReceiverPhone());
            row.set("receiver", message.getSystemId());
            row.set("title", channel == MessageChannels.EMAIL ? message.getEmailTitle() : message.getSystemTitle());
            row.set("content", message.getMessageContent());
            row.set("customparams", message.getCustomParams() == null ? null : JSON.toJSONString(message.getCustomParams()));
            row.set("sendtime", now);
            String failReason = failReason(message);
            row.set("status", failReason == null ? "sent" : "failed");
            row.set("failreason", failReason);
            DataStore.save(ENTITY, row);
        }
    }

    private static String failReason(MessageContentDO message) {
        MessageChannels channel = message.getMessageChannel();
        if (channel == null) {
            return "no channel";
        }
        switch (channel) {
            case EMAIL:
                return isBlank(message.getReceiverEmail()) ? "no e-mail address" : null;
            case SMS:
                return isBlank(message.getReceiverPhone()) ? "no phone" : null;
            default:
                Long userId = message.getSystemId();
                return userId == null || userId == 0L ? "no receiving user" : null;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String joined(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }
}
