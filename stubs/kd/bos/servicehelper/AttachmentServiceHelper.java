/* Stand-in for the host platform. */
/*
 * Attachments of data objects, kept as rows of entity
 * "bos_attachment" {entity, pkid, attachkey, name, url, description, size, lastmodified} in the
 * in-memory store. "url" holds the stored file path; getAttachments hands it out as a download
 * URL "attachment/download.do?path=" + the path URL-encoded twice, and upload takes either form.
 */
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";
    private static final String DOWNLOAD = "attachment/download.do?path=";

    /**
     * The attachments of one object's attachment panel, in upload order, each a map of uid, name,
     * url (download URL), description, size and lastModified (a Timestamp).
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : DataStore.find(ENTITY, filters(formId, pkId, attachKey))) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", String.valueOf(row.getPkValue()));
            attachment.put("name", row.getString("name"));
            attachment.put("url", DOWNLOAD + encode(encode(row.getString("url"))));
            attachment.put("description", row.getString("description"));
            attachment.put("size", row.getLong("size"));
            Date lastModified = row.getDate("lastmodified");
            attachment.put("lastModified", new Timestamp(lastModified == null ? 0L : lastModified.getTime()));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** As getAttachments(formId, pkId, attachKey); every attachment here is a saved one, so the flag changes nothing. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        return getAttachments(formId, pkId, attachKey);
    }

    /**
     * Adds the attachments (maps as getAttachments gives them, lastModified as a Timestamp or epoch
     * milliseconds) to one object's attachment panel.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(ENTITY));
            row.set("entity", formId);
            row.set("pkid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            row.set("name", attachment.get("name"));
            row.set("url", pathOf(attachment.get("url")));
            row.set("description", attachment.get("description"));
            row.set("size", Values.toLong(attachment.get("size")));
            Date lastModified = Values.toDate(attachment.get("lastModified"));
            row.set("lastmodified", lastModified == null ? new Date() : lastModified);
            DataStore.save(ENTITY, row);
        }
    }

    private static QFilter[] filters(String formId, Object pkId, String attachKey) {
        return new QFilter("entity", "=", formId).and("pkid", "=", String.valueOf(pkId))
                .and("attachkey", "=", attachKey).toArray();
    }

    /** The file path of a download URL; any other text as it is. */
    private static String pathOf(Object url) {
        String text = url == null ? null : String.valueOf(url);
        if (text == null || !text.startsWith(DOWNLOAD)) {
            return text;
        }
        return decode(decode(text.substring(DOWNLOAD.length())));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
