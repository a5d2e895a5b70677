/*
 * Reads collect-task records of the soehrr_collecttask entity and decides whether the current user
 * may work on one. The list getters use the inherited load and query helpers and map each row of
 * the taskfillobjs entry to its report template. checkPerm combines two permission sources: first
 * the admin orgs that collectTaskApplicationService reports for the disunit field, checked against
 * the task's disunit, then the platform's permitted orgs for the current user, checked against the
 * task's org.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class CollectTaskService extends HRBaseServiceHelper {
	/**
	 * Resolved once when the class initialises and shared by every instance, including ones built
	 * with the public constructor.
	 */
	private static final CollectTaskApplicationService collectTaskApplicationService = ServiceFactory
			.getService(CollectTaskApplicationService.class);

	/**
	 * Holder class: INSTANCE is created on the first ins() call, and class initialisation makes
	 * that creation happen once even under concurrent calls.
	 */
	private static class Instance {
		private static final CollectTaskService INSTANCE = new CollectTaskService();
	}

	public static CollectTaskService ins() {
		return Instance.INSTANCE;
	}

	public CollectTaskService() {
		super("soehrr_collecttask");
	}

	/**
	 * Description:获取采集任务的填报报表列表
	 * methodName: getCollectTaskRpts
	 *
	 * @param collectId        采集任务id
	 * @return java.util.List<java.lang.Long>
	 */
	public List<Long> getCollectTaskRpts(Long collectId) {
		// Loads the whole task and returns one template id per taskfillobjs row, in entry order;
		// an empty entry gives an empty list.
		return super.loadSingle(collectId).getDynamicObjectCollection("taskfillobjs").stream()
				.map(dyn -> dyn.getDynamicObject("rpttpl").getLong("id"))
				.collect(Collectors.toList());
	}

	/**
	 * Description: 获取采集任务的填报报表编号列表
	 * methodName: getCollectRpttplNumbers

	 * @param collectId collectId
	 * @return java.util.List<java.lang.String>
	 */
	public List<String> getCollectRpttplNumbers(Long collectId) {
		// Same walk as getCollectTaskRpts, but reads the template number through the dotted path
		// rpttpl.number from queryOne's result.
		return super.queryOne(collectId).getDynamicObjectCollection("taskfillobjs").stream()
				.map(dyn -> dyn.getString("rpttpl.number")).collect(Collectors.toList());
	}

	/**
	 * Description: 获取采集任务信息
	 * methodName: getCollectInfo

	 * @param collectId collectId
	 * @param prop prop
	 * @return kd.bos.dataentity.entity.DynamicObject
	 */
	public DynamicObject getCollectInfo(Long collectId,String prop) {
		return super.queryOne(prop, new QFilter("id", "=",collectId).toArray());
	}

	/**
	 * @param collectTaskId 采集任务id
	 * @param view          页面view
	 * @return 当前用户是否具有权限
	 */
	public boolean checkPerm(Long collectTaskId, IFormView view) {
		DynamicObject collectTaskInfo = super.loadSingle(collectTaskId);
		DynamicObject org = collectTaskInfo.getDynamicObject("org");
		DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
		AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit");
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(),true);
		// An empty admin-org result skips this block. All-org access grants at once; otherwise the
		// disunit must be in the list, e.g. disunit 100 with list [100, 200] passes on to the org
		// check.
		if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
			if (userAdminOrgs.isHasAllOrgPerm()) {
				return true;
			}
			List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
			if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
				return false;
			}
		}
		if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
			if (userHasPermOrgs.hasAllOrgPerm()) {
				return true;
			}
			List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
			return hasPermOrgs.contains(org.getLong("id"));
		}
		// Reached when the platform result is empty; access is then granted unless the admin
		// check, when it ran, already refused.
		return true;
	}

}
