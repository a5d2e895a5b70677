// Stand-in for the host platform (kd.bos.*): an open form as server code sees it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    /** Keeps changes made to the show parameter (custom parameters) for later requests of the page. */
    void cacheFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    <T> T getService(Class<T> serviceClass);

    IFormView getParentView();

    /** The open view with the given page id, or null. */
    IFormView getView(String pageId);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    /** Sends what was asked of another view (e.g. an operation invoked on it) to the client with this response. */
    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showFieldTip(FieldTip fieldTip);

    void updateView();

    void updateView(String key);
}
