// Stand-in for the host platform (kd.bos.*): an open form in memory that records what server code asks the client to do.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

/**
 * A view holds a DataModel, a PageCache, a ClientViewProxy, the controls a test put in (addControl)
 * and its FormShowParameter, whose page id is the view's page id. Every view made is kept in one
 * registry by page id (getView); the parent is the view of the show parameter's parent page id.
 * showForm records the parameter and opens a child view for it (a new object of the shown form id).
 * What the code asks of the client is recorded and can be read through the getters below.
 */
public class FormView implements IFormView {

    public static final String TIP = "tip";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String CONFIRM = "confirm";

    /** A message, notification or confirm shown. */
    public static class Message {
        private final String kind;
        private final String text;
        private final MessageBoxOptions options;
        private final ConfirmCallBackListener listener;

        public Message(String kind, String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.kind = kind;
            this.text = text;
            this.options = options;
            this.listener = listener;
        }

        /** TIP, ERROR, SUCCESS or CONFIRM. */
        public String getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        /** The callback id of a confirm, null for a notification. */
        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        @Override
        public String toString() {
            return kind + (listener == null ? "" : "[" + listener.getCallBackId() + "]") + ": " + text;
        }
    }

    /** An operation invoked on the view. */
    public static class Operation {
        private final String key;
        private final OperateOption option;

        public Operation(String key, OperateOption option) {
            this.key = key;
            this.option = option;
        }

        public String getKey() {
            return key;
        }

        /** The option passed, or null. */
        public OperateOption getOption() {
            return option;
        }

        @Override
        public String toString() {
            return key + (option == null ? "" : option.toString());
        }
    }

    private static final List<FormView> VIEWS = new ArrayList<>();

    private FormShowParameter formShowParameter;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy proxy = new ClientViewProxy();
    private final Map<String, Control> controls = new HashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Boolean>> rowEnable = new LinkedHashMap<>();
    private final List<Operation> operations = new ArrayList<>();
    private final Map<String, OperationResult> operationResults = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private int wholeViewUpdates;
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private Map<String, Object> cachedCustomParams;

    /** A view of form formId over dataEntity (a new object of entity formId with id 0 when null), with a new FormShowParameter. */
    public FormView(String formId, DynamicObject dataEntity) {
        this(newParameter(formId), dataEntity);
    }

    /** A view for the given show parameter (e.g. a BaseShowParameter with a pk id); its page id is the view's. */
    public FormView(FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.formShowParameter = formShowParameter;
        this.model = new DataModel(dataEntity != null ? dataEntity : newDataEntity(formShowParameter.getFormId()));
        synchronized (VIEWS) {
            VIEWS.add(this);
        }
    }

    /** The data of a new, unsaved object: entity formId, id 0. */
    private static DynamicObject newDataEntity(String formId) {
        DynamicObject dataEntity = new DynamicObject(new DynamicObjectType(formId));
        dataEntity.set("id", 0L);
        return dataEntity;
    }

    private static FormShowParameter newParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /** Forgets every view made so far (between tests). */
    public static void clearViews() {
        synchronized (VIEWS) {
            VIEWS.clear();
        }
    }

    /** The latest view made with this page id, or null. */
    public static FormView findView(String pageId) {
        if (pageId == null) {
            return null;
        }
        synchronized (VIEWS) {
            for (int i = VIEWS.size() - 1; i >= 0; i--) {
                if (pageId.equals(VIEWS.get(i).getPageId())) {
                    return VIEWS.get(i);
                }
            }
        }
        return null;
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    /** The entity number of the data, or the form id when the data has no entity number. */
    @Override
    public String getEntityId() {
        String name = model.getDataEntity().getDynamicObjectType().getName();
        return name != null ? name : formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void cacheFormShowParameter() {
        cachedCustomParams = new LinkedHashMap<>(formShowParameter.getCustomParams());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control put in under key (addControl), or null: the stand-in has no form layout to make one from. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** The ClientViewProxy for IClientViewProxy (or ClientViewProxy); null otherwise. */
    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(proxy) ? serviceClass.cast(proxy) : null;
    }

    @Override
    public IFormView getParentView() {
        return findView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return findView(pageId);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, null);
    }

    /** Records the operation; returns the result set with setOperationResult, else a new successful one. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        operations.add(new Operation(operationKey, option));
        OperationResult result = operationResults.get(operationKey);
        return result != null ? result : new OperationResult();
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Map<Integer, Boolean> rows = rowEnable.get(key);
            if (rows == null) {
                rows = new LinkedHashMap<>();
                rowEnable.put(key, rows);
            }
            rows.put(row, enable);
        }
    }

    /** Records the parameter, sets this view as its parent and opens a child view for it. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
        new FormView(parameter, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(new Message(CONFIRM, message, options, listener));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(new Message(TIP, message, null, null));
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message(ERROR, message, null, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(new Message(SUCCESS, message, null, null));
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void updateView() {
        wholeViewUpdates++;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    // ---- set-up for a test

    /** Puts a control in under its key and joins it to this view; returns it. */
    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    /** Makes this view the child of parent (sets the parent page id of the show parameter). */
    public void setParentView(IFormView parent) {
        formShowParameter.setParentPageId(parent == null ? null : parent.getPageId());
    }

    /** The result invokeOperation(operationKey) returns from now on. */
    public void setOperationResult(String operationKey, OperationResult result) {
        operationResults.put(operationKey, result);
    }

    // ---- what was recorded

    public ClientViewProxy getClientViewProxy() {
        return proxy;
    }

    /** The show parameters of the forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Messages, notifications and confirms, in order. */
    public List<Message> getMessages() {
        return messages;
    }

    /** The texts of the messages of one kind (TIP, ERROR, SUCCESS, CONFIRM), in order. */
    public List<String> getMessages(String kind) {
        return messages.stream().filter(m -> m.getKind().equals(kind)).map(Message::getText).collect(Collectors.toList());
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    /** The visibility last set for key, or null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** The enabled state last set for key, or null when never set. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    /** The enabled state last set for key on an entry row, or null when never set. */
    public Boolean getEnable(String key, int row) {
        Map<Integer, Boolean> rows = rowEnable.get(key);
        return rows == null ? null : rows.get(row);
    }

    /** The operations invoked, in order. */
    public List<Operation> getOperations() {
        return operations;
    }

    /** The keys of the operations invoked, in order. */
    public List<String> getOperationKeys() {
        return operations.stream().map(Operation::getKey).collect(Collectors.toList());
    }

    /** How often updateView() refreshed the whole view. */
    public int getWholeViewUpdates() {
        return wholeViewUpdates;
    }

    @Override
    public String toString() {
        return "FormView{" + formShowParameter.getFormId() + ", page " + getPageId() + "}";
    }
}
