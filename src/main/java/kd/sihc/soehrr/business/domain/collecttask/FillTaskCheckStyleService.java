/*
 * Keeps per-cell border records for cells flagged by report verification rules in a SheetManager's
 * sheet caches, and queues highlight or restore instructions in a caller-supplied clearList. On a
 * failed rule, the cell's current border is read from the spread JSON and stored with rule id and
 * level as an ADD record; a highlight is queued unless a live record at the cell has a lower
 * level. On a passed rule, reductionHighlightCell marks the record DELETE and either restores the
 * saved border or re-highlights at another rule's level. reloadBorderStyle writes saved borders
 * back into the spread JSON.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.BorderTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.CellStyle;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.application.report.ReportVerResult;

import org.apache.commons.lang3.tuple.Pair;

public class FillTaskCheckStyleService extends HRBaseServiceHelper {

	private static final Log LOG = LogFactory.getLog(FillTaskCheckStyleService.class);

	/**
	 * 根据校验结果记录单元格边框样式
	 */
	public void recordBorderStyle(SpreadModelParam spreadParam, Long fillTaskId, ReportVerParam reportVerParam,
								  ReportVerResult rptVerResult) {
		LOG.info("FillTaskCheckStyleService.recordBorderStyle rptVerResult={}", rptVerResult);
		List<Map<String, String>> errors = rptVerResult.getErrors();
		String sheetName = reportVerParam.getSheetName();
		int row = reportVerParam.getRow();
		int col = reportVerParam.getCol();
		JSONObject spreadJsonObject = reportVerParam.getSpreadJsonObject();
		// Existing records for this cell are fetched once, before the loop, so records added by
		// earlier errors in this same call are not seen by the duplicate check below.
		List<BorderStyleRecordDto> hasBorderStyles = getByCoordinateInManager(spreadParam, sheetName, row, col);
		Pair<JSONObject, JSONArray> spreadJsonData = SpreadJsonHelper.getFromJsonDataTableByName(spreadJsonObject, sheetName);
		JSONObject sheetTable = spreadJsonData.getLeft();
		JSONArray nameStyles = spreadJsonData.getRight();
		Map<String, Object> importStylesMap = DataTableManager.nameStyleToStyle(nameStyles);
		for (Map<String, String> error : errors) {
			String errorLevel = error.get(ReportVerResult.ERROR_LEVEL);
			// A missing or non-numeric rptverruleid makes Long.parseLong throw, ending the loop
			// for the remaining errors.
			long rptVerRuleId = Long.parseLong(error.get("rptverruleid"));
			DynamicObject borderStyle = generateEmptyDynamicObject();
			borderStyle.set("filltaskid", fillTaskId);
			borderStyle.set("sheetname", sheetName);
			borderStyle.set("row", row);
			borderStyle.set("col", col);

			if (HRCollUtil.isNotEmpty(hasBorderStyles)) {
				//相同 规则id 相同单元格 相同报警级别不重复添加
				boolean isHas = false;
				for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
					long hasRptVerRuleId = hasBorderStyle.getRptVerRuleId();
					int hasRow = hasBorderStyle.getRow();
					int hasCol = hasBorderStyle.getCol();
					// A cached record counts as the same only if it is at this cell, not marked
					// DELETE, and has the same numeric level; with an equal rule id it makes this
					// error a duplicate.
					boolean isSameCell = hasRow == row && hasCol == col &&
							//如果当前被删除了 无需管 相同规则 可以重复增加
							hasBorderStyle.getOperate() != OperateEnum.DELETE &&
							// 或者 当前错误级别 和 已存在的筛选范围之内的错误级别不一致 无需管 相同规则 可以重复增加
							hasBorderStyle.getLevel() == Integer.parseInt(errorLevel);
					if (hasRptVerRuleId == rptVerRuleId && isSameCell) {
						isHas = true;
						break;
					}
				}

				if (isHas) {
					continue;
				}
				// With earlier records at the cell, the border is copied from the first of them
				// instead of read from the sheet JSON, so every record of one cell carries the
				// same saved border.
				BorderStyleRecordDto hasBorderStyle = hasBorderStyles.get(0);
				borderStyle.set("bordercolor", hasBorderStyle.getBorderColor());
				borderStyle.set("borderstyle", hasBorderStyle.getBorderStyle());
			} else {
				// Without earlier records, the data table is read by string keys, e.g. row 3, col
				// 5 gives sheetTable["3"]["5"].style.
				JSONObject rowObj = sheetTable.getJSONObject(String.valueOf(row));
				JSONObject cellObj = rowObj.getJSONObject(String.valueOf(col));
				Object styleObj = cellObj.get("style");
				setBorderStyle(styleObj, importStylesMap, borderStyle);
			}

			// The level is stored as the raw string from the error, while the duplicate check
			// compares it as an int.
			borderStyle.set("level", errorLevel);
			borderStyle.set("rptverruleid", rptVerRuleId);
			BorderStyleRecordDto styleRecordDto = new BorderStyleRecordDto();
			styleRecordDto.dyConvert2Dto(borderStyle);
			styleRecordDto.setOperate(OperateEnum.ADD);

			// Each error is written through the invoker of its sheet, and then the sheet cache is
			// saved back to the view.
			spreadParam.getSheetManager().getInvokerByName(sheetName).setCacheDto(styleRecordDto);
			spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
		}
	}

	/**
	 * Resolves the cell style to a JSON object: an inline object is used unless it has a
	 * parentName, which replaces it with that named style; a string is looked up directly among
	 * the named styles. When nothing resolves, bordercolor and borderstyle stay unset.
	 */
	private void setBorderStyle(Object styleObj, Map<String, Object> nameStyles, DynamicObject borderStyle) {
		if (Objects.nonNull(styleObj)) {
			JSONObject style = null;
			if (styleObj instanceof JSONObject) {
				style = (JSONObject) styleObj;
				String parentName = style.getString("parentName");
				if (HRStringUtils.isNotEmpty(parentName)) {
					style = (JSONObject) nameStyles.get(parentName);
				}
			} else if (styleObj instanceof String) {
				String styleStr = (String) styleObj;
				if (HRStringUtils.isEmpty(styleStr)) {
					return;
				}
				style = (JSONObject) nameStyles.get(styleStr);
			}
			if (Objects.nonNull(style)) {
				JSONObject borderLeft = style.getJSONObject("borderLeft");
				JSONObject borderRight = style.getJSONObject("borderRight");
				JSONObject borderTop = style.getJSONObject("borderTop");
				JSONObject borderBottom = style.getJSONObject("borderBottom");
				// Sides are passed and joined in top, right, bottom, left order, which setStyleAtt
				// later reads back by index 0 to 3.
				String[] borderStyles = DataTableManager.getBorderStyle(borderTop, borderRight, borderBottom, borderLeft);
				String[] borderColors = DataTableManager.getColorStyle(borderTop, borderRight, borderBottom, borderLeft);
				borderStyle.set("bordercolor", String.join(",", borderColors));
				borderStyle.set("borderstyle", String.join(",", borderStyles));
			}
		}
	}

	/**
	 * 根据错误信息记录边框样式
	 *
	 * @param spreadParam 表格数据
	 * @param fillTaskId  填报任务id
	 * @param error       错误信息
	 */
	public void recordBorderStyleByError(SpreadModelParam spreadParam, long fillTaskId, Map<String, String> error,
										 List<Pair<RptAreaConf, List<List<Cell>>>> clearList, List<String> orderSheetNames, JSONObject spreadJsonObject) {
		// The error cell is encoded as "row:col", e.g. "4:7" gives row 4, col 7; the sheet number
		// from the error serves as the sheet name throughout.
		String cell = error.get(ReportVerResult.ERROR_CELL);
		String[] cellArr = cell.split(":");

		String errSheetNumber = error.get(ReportVerResult.ERROR_SHEET_NUMBER);
		ReportVerParam reportVerParam = new ReportVerParam(errSheetNumber, Integer.parseInt(cellArr[0]), Integer.parseInt(cellArr[1]), null);
		String errorLevel = error.get(ReportVerResult.ERROR_LEVEL);
		long rptVerRuleId = Long.parseLong(error.get("rptverruleid"));
		int errorRow = reportVerParam.getRow();
		int errorCol = reportVerParam.getCol();
		// Fetched before the new record is cached, so both the duplicate check and the draw
		// decision below compare only against records that already existed.
		List<BorderStyleRecordDto> hasBorderStyles = getByCoordinateInManager(spreadParam, errSheetNumber, errorRow, errorCol);
		for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
			boolean isSameCell = hasBorderStyle.getRow() == errorRow && hasBorderStyle.getCol() == errorCol &&
					//如果当前被删除了 无需管 相同规则 可以重复增加
					hasBorderStyle.getOperate() != OperateEnum.DELETE &&
					// 或者 当前错误级别 和 已存在的筛选范围之内的错误级别不一致 无需管 相同规则 可以重复增加
					hasBorderStyle.getLevel() == Integer.parseInt(errorLevel);
			// Same duplicate rule as recordBorderStyle, but here a duplicate returns at once, so
			// nothing is cached and no highlight is queued.
			if (hasBorderStyle.getRptVerRuleId() == rptVerRuleId && isSameCell) {
				// 找到相同报错信息 不重复插入
				return;
			}
		}

		// 相同的sheet 的相同单元格
		String sheetName = reportVerParam.getSheetName();
		int row = reportVerParam.getRow();
		int col = reportVerParam.getCol();
		BorderStyleRecordDto styleRecordDto = genBorderCheckStyle(fillTaskId, sheetName, row, col, error, spreadJsonObject);

		// 根据 sheetName 获取到缓存管理器 进行记录
		spreadParam.getSheetManager().getInvokerByName(errSheetNumber).setCacheDto(styleRecordDto);
		spreadParam.getSheetManager().setSheetCache(spreadParam.getView());

		// A highlight is queued unless a live earlier record has a smaller level number, e.g.
		// existing level 1 with new level 2 draws nothing, while existing 2 with new 1 draws.
		boolean isDraw = true;
		for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
			// 优先判断当前错误级别较高 则直接覆盖 否则 判断当前缓存级别较高 则跳过
			if (Integer.parseInt(errorLevel) > hasBorderStyle.getLevel() &&
					// 如果当前被删除了 无需管 相同规则 可以重复增加
					hasBorderStyle.getOperate() != OperateEnum.DELETE
			) {
				isDraw = false;
				break;
			}
		}
		if (isDraw) {
			// 获取到 sheet的 order si参数
			int siNo = getSiBySheetName(errSheetNumber, orderSheetNames);
			// The check config for the level is bound to the sheet's position in orderSheetNames
			// and paired with a one-row, one-cell list for this coordinate.
			RptAreaConf checkBo = RptAreaConf.getCheckBo(Integer.parseInt(errorLevel));
			checkBo.setSi(siNo);
			Pair<RptAreaConf, List<List<Cell>>> param = Pair.of(checkBo, Collections.singletonList(
					Collections.singletonList(new Cell().setRowAndCol(row, col))));
			clearList.add(param);
		}
	}

	/**
	 * 根据表格数据生成边框数据实体
	 *
	 * @param fillTaskId  填报任务id
	 * @param sheetName   sheet名称
	 * @param row         行
	 * @param col         列
	 * @param error       错误信息
	 * @param spreadJsonObject 表格数据
	 * @return 边框样式记录
	 */
	private BorderStyleRecordDto genBorderCheckStyle(long fillTaskId, String sheetName, int row, int col, Map<String, String> error, JSONObject spreadJsonObject) {
		String errorLevel = error.get(ReportVerResult.ERROR_LEVEL);
		long rptVerRuleId = Long.parseLong(error.get("rptverruleid"));
		DynamicObject borderStyle = generateEmptyDynamicObject();
		borderStyle.set("filltaskid", fillTaskId);
		borderStyle.set("sheetname", sheetName);
		borderStyle.set("row", row);
		borderStyle.set("col", col);

		// The border is always read from the cell's current style in the JSON, even when the cell
		// already has cached records, unlike recordBorderStyle which then copies the first
		// record's border.
		Pair<JSONObject, JSONArray> spreadJsonData = SpreadJsonHelper.getFromJsonDataTableByName(spreadJsonObject, sheetName);
		JSONObject sheetTable = spreadJsonData.getLeft();
		JSONArray nameStyles = spreadJsonData.getRight();
		Map<String, Object> importStylesMap = DataTableManager.nameStyleToStyle(nameStyles);

		// 首次记录使用 单元格自身样式
		JSONObject rowObj = sheetTable.getJSONObject(String.valueOf(row));
		JSONObject cellObj = rowObj.getJSONObject(String.valueOf(col));
		Object styleObj = cellObj.get("style");
		setBorderStyle(styleObj, importStylesMap, borderStyle);
		borderStyle.set("level", errorLevel);
		borderStyle.set("rptverruleid", rptVerRuleId);
		BorderStyleRecordDto styleRecordDto = new BorderStyleRecordDto();
		styleRecordDto.dyConvert2Dto(borderStyle);
		styleRecordDto.setOperate(OperateEnum.ADD);
		return styleRecordDto;
	}

	/**
	 * 根据位置信息查询缓存中填报校验样式
	 *
	 * @param spreadParam 表格数据
	 * @param sheetName   sheet名称
	 * @param row         行
	 * @param col         列
	 * @return 该单元格的填报校验样式
	 */
	public List<BorderStyleRecordDto> getByCoordinateInManager(SpreadModelParam spreadParam, String sheetName, int row, int col) {
		SheetManager sheetManager = spreadParam.getSheetManager();
		CacheObjInvoker invokerByName = sheetManager.getInvokerByName(sheetName);
		// Filters every cached record of the check-style entity for this sheet by coordinate;
		// operation state is not filtered here, so callers test OperateEnum.DELETE themselves.
		List<BorderStyleRecordDto> recordDtos = invokerByName.getAllByEntityId("soehrr_filltaskcheckstyle");
		return recordDtos.stream().filter(record -> record.getCol() == col && record.getRow() == row).collect(Collectors.toList());
	}

	public DynamicObject[] queryByFillTaskId(Long fillTaskId) {
		// Loads every stored check-style record of one fill task.
		return this.loadDynamicObjectArray(new QFilter("filltaskid", "=", fillTaskId).toArray());
	}

	/**
	 * Matches records of any of the given fill tasks whose level equals the string "1".
	 */
	public DynamicObject[] queryWarnByFillTaskIds(List<Long> fillTaskIds) {
		QFilter[] qFilters = new QFilter[]{
				new QFilter("filltaskid", "in", fillTaskIds),
				new QFilter("level", "=", "1")
		};
		return this.loadDynamicObjectArray(qFilters);
	}

	/**
	 * Binds the inherited load and query helpers to the soehrr_filltaskcheckstyle entity.
	 */
	public FillTaskCheckStyleService() {
		super("soehrr_filltaskcheckstyle");
	}

	/**
	 * 获取缓存中的所有的边框记录的样式
	 *
	 * @param spreadParam 表格参数数据
	 * @return 所有的边框记录的样式
	 */
	public List<BorderStyleRecordDto> getAllBorderRecordInManager(SpreadModelParam spreadParam) {
		SheetManager sheetManager = spreadParam.getSheetManager();
		List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
		List<BorderStyleRecordDto> result = Lists.newArrayListWithExpectedSize(10);
		for (DataTableManager dataTableManager : dataTableManagers) {
			// Collects records across all data-table managers, one invoker each, using the
			// enable-filtered lookup rather than getAllByEntityId.
			result.addAll(dataTableManager.getInvoker().getAllEnableByEntityId("soehrr_filltaskcheckstyle"));
		}
		return result;
	}

	/**
	 * 查找同一单元格上其他规则的填报校验样式
	 *
	 * @param hasBorderStyles 已存在样式数据
	 * @param bs              当前样式信息
	 * @return 同sheet同坐标但规则id不同且未删除的样式
	 */
	public List<BorderStyleRecordDto> isCheckByOtherRule(List<BorderStyleRecordDto> hasBorderStyles, BorderStyleRecordDto bs) {
		List<BorderStyleRecordDto> result = Lists.newArrayListWithExpectedSize(10);
		// Keeps only records that are not deleted, belong to another rule, and sit on the same
		// sheet, row and column as bs; an empty result means no other rule still marks the cell.
		for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
			// 是删除状态没必要管 - 不同的规则 相同的单元格 是同一个样式使用不同的报错级别
			// 判断 已存在的单元格 是否有相同sheet相同坐标 但是对应规则 id 不同的单元格
			if (hasBorderStyle.getOperate() == OperateEnum.DELETE ||
					hasBorderStyle.getRptVerRuleId() == bs.getRptVerRuleId() ||
					!HRStringUtils.equals(hasBorderStyle.getSheetName(), bs.getSheetName()) ||
					bs.getRow() != hasBorderStyle.getRow() ||
					bs.getCol() != hasBorderStyle.getCol()
			) {
				continue;
			}
			result.add(hasBorderStyle);
		}
		return result;
	}

	public void recordBorderStyleAndDrawTip(ReportVerParam reportVerParam, SpreadModelParam spreadParam,
											long fillTaskId, List<String> orderSheetNames,
											ReportVerResult reportVerResult, List<Pair<RptAreaConf, List<List<Cell>>>> clearList) {
		int row = reportVerParam.getRow();
		int col = reportVerParam.getCol();
		String activeSheetName = reportVerParam.getSheetName();
		// The validity code doubles as the level for the draw decision and for the check config.
		int valid = reportVerResult.isValid();
		// Snapshot taken before recordBorderStyle adds the new records, so the draw decision
		// compares against what was cached before this verification.
		List<BorderStyleRecordDto> hasBorderStyles = getByCoordinateInManager(spreadParam, activeSheetName, row, col);
		recordBorderStyle(spreadParam, fillTaskId, reportVerParam, reportVerResult);
		boolean isDraw = true;
		// Same rule as in recordBorderStyleByError: a live earlier record with a smaller level
		// number suppresses the highlight.
		for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
			// 优先判断当前错误级别较高 则直接覆盖 否则 判断当前缓存级别较高 则跳过
			if (valid > hasBorderStyle.getLevel() &&
					// 如果当前被删除了 则不生效
					hasBorderStyle.getOperate() != OperateEnum.DELETE
			) {
				isDraw = false;
				break;
			}
		}
		if (isDraw) {
			// 获取到 sheet的 order si参数
			int siNo = getSiBySheetName(activeSheetName, orderSheetNames);
			RptAreaConf checkBo = RptAreaConf.getCheckBo(valid);
			checkBo.setSi(siNo);
			Pair<RptAreaConf, List<List<Cell>>> param = Pair.of(checkBo, Collections.singletonList(
					Collections.singletonList(new Cell().setRowAndCol(row, col))));
			clearList.add(param);
		}
	}

	/**
	 * 还原高亮单元格
	 *
	 * @param successList     通过的列表
	 * @param bs              单元格样式信息
	 * @param orderSheetNames 表格sheet顺序顺序信息
	 * @param clearList       需要被清理的sheet列表
	 * @param hasBorderStyles 已经存在的 填报校验样式
	 */
	public void reductionHighlightCell(List<Map<String, Object>> successList, BorderStyleRecordDto bs,
									   List<String> orderSheetNames,
									   List<Pair<RptAreaConf, List<List<Cell>>>> clearList,
									   List<BorderStyleRecordDto> hasBorderStyles) {
		long bsRuleId = bs.getRptVerRuleId();
		int bsRow = bs.getRow();
		int bsCol = bs.getCol();
		String bsSheetName = bs.getSheetName();
		// 命中校验结果 使用 sheetName 坐标 直接删除 并重新加载
		successList.stream().forEach(successData -> {
			// Each success entry must carry a Long rptverruleid and a map from sheet name to
			// "row:col" points; other value types fail the casts.
			long rptVerRuleId = (Long) successData.get("rptverruleid");
			Map<String, List<String>> relationPoints = (Map<String, List<String>>) successData.get("relationpoints");
			for (Map.Entry<String, List<String>> pointEntry : relationPoints.entrySet()) {
				String sheetName = pointEntry.getKey();
				List<String> points = pointEntry.getValue();
				for (String point : points) {
					String[] splitPoint = point.split(":");
					int row = Integer.parseInt(splitPoint[0]);
					// Only the point matching bs on rule id, sheet name, row and column is
					// handled; other points of the entry are passed over.
					int col = Integer.parseInt(splitPoint[1]);
					// 相同的规则id 相同的sheet名称 相同的行和列 才能去除
					if (rptVerRuleId == bsRuleId && HRStringUtils.equals(sheetName, bsSheetName) &&
							bsRow == row && bsCol == col) {
						// 在清理之前 需要判断 当前匹配的填报校验样式 是否还存在其他的填报校验样式也在使用
						// 使用时必须进行报错级别的校验
						List<BorderStyleRecordDto> otherRules = isCheckByOtherRule(hasBorderStyles, bs);
						// Mutates the passed-in record, so the DELETE mark is visible through any
						// list that holds it.
						bs.setOperate(OperateEnum.DELETE);
						int siNo = getSiBySheetName(sheetName, orderSheetNames);
						Cell clearCell = new Cell().setRowAndCol(row, col);
						// No other rule marks the cell: the saved comma-separated border strings
						// are split back into side arrays and queued with a reload config for the
						// sheet.
						if (HRCollUtil.isEmpty(otherRules)) {
							// 没有其他规则使用该单元格 按记录的原始边框样式还原 并退出
							CellStyle cellStyle = new CellStyle();

							// 根据bs边框样式 重新恢复单元格样式
							cellStyle.setBorderStyles(bs.getBorderStyle().split(","));
							cellStyle.setBorderColors(bs.getBorderColor().split(","));

							clearCell.setCellStyle(cellStyle);
							clearList.add(Pair.of(RptAreaConf.reload(siNo), Collections.singletonList(Lists.newArrayList(clearCell))));
							// This break leaves only the points loop of the current sheet entry;
							// later sheets and later success entries are still scanned.
							break;
						}

						// 存在同级别的其他规则时 保持现有高亮
						List<BorderStyleRecordDto> sameLevels = otherRules.stream().filter(
								otherRule -> otherRule.getLevel() == bs.getLevel()).collect(Collectors.toList());

						// If another rule at the same level exists, nothing is queued and the
						// current highlight stays. Otherwise every other rule differs in level, so
						// the first one is always used, e.g. bs at level 2 with others at 1 and 3
						// re-highlights at level 1 when that record comes first.
						if (HRCollUtil.isEmpty(sameLevels)) {
							// 只需要命中第一个不同级别的规则 进行高亮展示
							for (BorderStyleRecordDto otherRule : otherRules) {
								if (otherRule.getLevel() != bs.getLevel()) {
									RptAreaConf checkBo = RptAreaConf.getCheckBo(otherRule.getLevel());
									checkBo.setSi(siNo);
									// 按 otherRule 的级别 对该单元格重新高亮
									clearList.add(Pair.of(checkBo,
											Collections.singletonList(Lists.newArrayList(clearCell))));
									break;
								}
							}
						}
						break;
					}
				}
			}
		});
	}

	/**
	 * Position of the sheet in orderSheetNames, e.g. "C" in [A, B, C] gives 2; an unknown name
	 * gives 0, the same as the first sheet.
	 */
	public int getSiBySheetName(String sheetName, List<String> orderSheetNames) {
		for (int index = 0; index < orderSheetNames.size(); index++) {
			if (HRStringUtils.equals(sheetName, orderSheetNames.get(index))) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Writes each stored record's border back into the spread JSON in place. Records are skipped
	 * when the sheet, row or column is absent, and also when the style is a string, so named
	 * styles are never changed, only inline style objects.
	 */
	public void reloadBorderStyle(List<DynamicObject> warnStyleByFill, JSONObject spreadJsonObject) {
		for (DynamicObject fillTaskStyle : warnStyleByFill) {
			String row = fillTaskStyle.getString("row");
			String col = fillTaskStyle.getString("col");
			String rptTplNumber = fillTaskStyle.getString("sheetname");
			String borderColors = fillTaskStyle.getString("bordercolor");
			String borderStyles = fillTaskStyle.getString("borderstyle");
			JSONObject dataTable = SpreadJsonHelper.getDataTable(spreadJsonObject, rptTplNumber);
			if (Objects.isNull(dataTable)){
				continue;
			}
			JSONObject cols = dataTable.getJSONObject(row);
			if (Objects.isNull(cols)){
				continue;
			}
			JSONObject colObj = cols.getJSONObject(col);
			if (Objects.isNull(colObj)) {
				continue;
			}
			Object styleObj = colObj.get("style");
			if (Objects.isNull(styleObj) || (styleObj instanceof String)) {
				continue;
			}
			JSONObject style = (JSONObject) styleObj;
			JSONObject borderLeft = style.getJSONObject("borderLeft");
			JSONObject borderRight = style.getJSONObject("borderRight");
			JSONObject borderTop = style.getJSONObject("borderTop");
			JSONObject borderBottom = style.getJSONObject("borderBottom");
			// Side indexes 0 to 3 follow the top, right, bottom, left order used when the strings
			// were saved in setBorderStyle.
			setStyleAtt(borderTop, borderColors, borderStyles, 0);
			setStyleAtt(borderRight, borderColors, borderStyles, 1);
			setStyleAtt(borderBottom, borderColors, borderStyles, 2);
			setStyleAtt(borderLeft, borderColors, borderStyles, 3);
		}

	}

	/**
	 * Only sides already present in the style are updated; a missing side stays missing. The color
	 * and border type name at index come from the split strings, the type name becomes a style
	 * number through BorderTypeEnum, and the defaults apply only when a split array is empty.
	 */
	private void setStyleAtt(JSONObject borderStyle, String borderColors, String borderStyles, int index) {
		if (Objects.isNull(borderStyle)) {
			return;
		}
		String[] colors = borderColors.split(",");
		String[] borders = borderStyles.split(",");
		String color = "#00000000";
		int border = BorderTypeEnum.EMPTY.getStyleNo();
		if (HRArrayUtils.isNotEmpty(colors)) {
			color = colors[index];
		}
		if (HRArrayUtils.isNotEmpty(borders)) {
			String borderType = borders[index];
			border = BorderTypeEnum.getBorderTypeByType(borderType).getStyleNo();
		}
		borderStyle.put("color", color);
		borderStyle.put("style", border);
	}

}
