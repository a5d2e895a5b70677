/*
 * Handles selections on the formula-editing spread in two modes, chosen by whether the sheet
 * manager holds a pending relation setting. Without one, it checks whether the top-left selected
 * cell lies in a data area set to LAST_GET_NUM, SYS_AUTO_NUM or LYEAR_GET_NUM. If it does, the
 * listener asks the client for the spread JSON through a callback, otherwise it removes any
 * earlier border highlight. With a pending setting, the selection becomes the target area: it must
 * be a single row or column and must not overlap the source area, after which the setting is
 * cached and the relation is sent to the client.
 */
package kd.sihc.soehrr.business.listener;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.spread.command.BorderHlStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetAreaCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 编辑公式界面选择区域时的监听器
 */
public class BeforeSelectHighlightListener implements NotifyListener {

    private IFormView formView;
    private String spreadKey;
    private IClientViewProxy proxy;

    public BeforeSelectHighlightListener(IFormView formView, String spreadKey) {
        this.formView = formView;
        this.spreadKey = spreadKey;
        // The client proxy is resolved once from the view and reused for every command sent to the
        // spread.
        proxy = formView.getService(IClientViewProxy.class);
    }

    @Override
    public void doNotify(NotifyEvent event) {
        SheetManager sheetManager = (SheetManager) event.getSource();
        SpreadSelector selector = (SpreadSelector) event.getParam();
        AreaSettingDto relationDto = sheetManager.getRelationDto();
        if (relationDto == null) {
            showRelationArea(selector, sheetManager);
            return;
        }
        // 检测是否是单行或者单列
        if (selector.getSpanRow() != 1 && selector.getSpanCol() != 1) {
            sheetManager.clearRelation(formView);
            formView.showTipNotification(ResManager.loadKDString("请选择单行或单列设为目标区。", "BeforeSelectHighlightListener_1", "sihc-soehrr-business", new Object[0]));
            return;
        }
        SpreadModelParam modelParam = new SpreadModelParam();
        modelParam.setSelector(selector);
        modelParam.setSheetManager(sheetManager);
        modelParam.setSpreadKey(spreadKey);
        modelParam.setView(formView);
        SpreadSelector relationSelector = relationDto.convert2Selector();
        // The source area is the one stored in the relation setting; the relation is cleared
        // before the error is shown.
        if (relationSelector.checkIsIntersectArea(selector)) {
            sheetManager.clearRelation(formView);
            formView.showErrorNotification(ResManager.loadKDString("目标区域不允许与源区域相交。", "BeforeSelectHighlightListener_0", "sihc-soehrr-business", new Object[0]));
            return;
        }
        String areaPointStr = selector.getAreaPointStr();
        // The target address is stored on the setting and the setting is cached through the
        // invoker before the pending relation is cleared, so the cached copy keeps both areas.
        relationDto.setOtherAreaPoint(areaPointStr);
        sheetManager.getInvoker().setCacheDto(relationDto);
        sheetManager.clearRelation(formView);
        Map<RptAreaConf, List<SpreadSelector>> param = Maps.newLinkedHashMapWithExpectedSize(16);
        // The command map holds one entry: the area configuration for the setting's type, mapped
        // to the source selector.
        param.put(sheetManager.areaConf(relationDto.getAreaSetting()), Collections.singletonList(relationSelector));
        // 设置关联
        SetAreaCommand command = new SetAreaCommand(param);
        command.invokeMethod(proxy, spreadKey);
    }

    private void showRelationArea(SpreadSelector selector, SheetManager sheetManager) {
        // Only the top-left cell of the selection is tested against the areas.
        selector = selector.getLeftTopPoint();
        List<AreaSettingDto> cacheDtoList = RepCacheService.ins().getDataAreaBySetting(sheetManager.getInvoker());
        cacheDtoList = cacheDtoList.stream().filter(dto -> Lists.newArrayList(AreaSettingEnum.LAST_GET_NUM, AreaSettingEnum.SYS_AUTO_NUM
                , AreaSettingEnum.LYEAR_GET_NUM).contains(dto.getAreaSetting())).collect(Collectors.toList());
        boolean noClickOther = true;
        for (AreaSettingDto settingDto : cacheDtoList) {
            SpreadSelector tarSelector = settingDto.convert2Selector();
            // 只要选择的位置在单元格内，则让其关联单元格高亮
            if (selector.checkIsInArea(tarSelector)) {
                // The loop stops at the first area that contains the cell, and the spread JSON is
                // requested with the LAST_GETNUM_GETJSON callback.
                GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.LAST_GETNUM_GETJSON.getM());
                getSpreadJsonCommand.invokeMethod(proxy, spreadKey);
                noClickOther = false;
                break;
            }
        }
        if (noClickOther) {
            // 清除上一次点击其他标签时关联的高亮标签
            if (Objects.nonNull(sheetManager.getHighlightArea())) {
                List<List<Cell>> highlightAreas = sheetManager.getHighlightArea();
                BorderHlStyleCommand command = new BorderHlStyleCommand(Pair.of(sheetManager.areaConf(AreaSettingEnum.CLEAR), highlightAreas));
                command.invokeMethod(proxy, spreadKey);
                sheetManager.clearHighlightArea(formView);
            }
        }
    }
}
