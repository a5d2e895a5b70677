/* Replacement for the sibling module: copies attachments to another object's attachment panel. */
package kd.sihc.soebs.business.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentTransferUtils {

    /** The attachments (as AttachmentServiceHelper.getAttachments gives them) stay where they are and are added to the target. */
    public static void attachmentTransfer(String formId, long pkId, String attachKey, List<Map<String, Object>> attachments) {
        AttachmentServiceHelper.upload(formId, pkId, attachKey, attachments);
    }
}
