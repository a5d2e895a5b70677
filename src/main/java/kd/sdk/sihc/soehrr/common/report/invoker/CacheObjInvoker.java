package kd.sdk.sihc.soehrr.common.report.invoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * 缓存对象调用器
 * The configuration DTOs cached for one sheet (areas, variables, rules, check styles), kept with
 * the sheet manager in the page cache, and their saving: delete() then add().
 * - delete() removes the rows of the DTOs marked DELETE and the rows that ADD DTOs with an id
 *   replace; DELETE DTOs then leave the cache.
 * - add() writes every ADD DTO as a new row; the DTO takes the new id and becomes QUERY.
 * QUERY DTOs are not written: a change to a stored DTO is saved by marking it ADD.
 */
public class CacheObjInvoker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ReportCacheDto> cacheDtoList = new ArrayList<>(16);

    public CacheObjInvoker() {
    }

    /**
     * The cached DTOs themselves (changes to this list change the cache).
     */
    public List<ReportCacheDto> getCacheDtoList() {
        return cacheDtoList;
    }

    /**
     * Adds a DTO to the cache; a DTO already cached is not added twice.
     */
    public void setCacheDto(ReportCacheDto cacheDto) {
        if (cacheDto == null) {
            return;
        }
        for (ReportCacheDto cached : cacheDtoList) {
            if (cached == cacheDto) {
                return;
            }
        }
        cacheDtoList.add(cacheDto);
    }

    /**
     * Adds the DTOs to the cache (the cached ones stay).
     */
    public void setCacheDtoList(List<? extends ReportCacheDto> cacheDtos) {
        if (cacheDtos == null) {
            return;
        }
        for (ReportCacheDto cacheDto : cacheDtos) {
            setCacheDto(cacheDto);
        }
    }

    public void clearCache() {
        cacheDtoList.clear();
    }

    /**
     * The DTOs of the entity as stored (QUERY).
     */
    public <T> List<T> query(String entityId) {
        return select(entityId, OperateEnum.QUERY, false);
    }

    /**
     * The DTOs of the entity still to be added (ADD).
     */
    public <T> List<T> getAdd(String entityId) {
        return select(entityId, OperateEnum.ADD, false);
    }

    /**
     * All DTOs of the entity, those marked DELETE included.
     */
    public <T> List<T> getAllByEntityId(String entityId) {
        return select(entityId, null, false);
    }

    /**
     * The DTOs of the entity not marked DELETE.
     */
    public <T> List<T> getAllEnableByEntityId(String entityId) {
        return select(entityId, OperateEnum.DELETE, true);
    }

    /**
     * Removes the rows of DELETE DTOs and the rows ADD DTOs replace (ADD with an id); the ADD DTOs
     * keep their place with id 0, the DELETE DTOs leave the cache.
     */
    public void delete() {
        Map<String, List<Long>> idsByEntity = new LinkedHashMap<>(8);
        for (ReportCacheDto cacheDto : cacheDtoList) {
            OperateEnum operate = cacheDto.getOperate();
            if (cacheDto.getId() != 0L && (operate == OperateEnum.DELETE || operate == OperateEnum.ADD)) {
                List<Long> ids = idsByEntity.get(cacheDto.getEntityId());
                if (ids == null) {
                    ids = new ArrayList<>(16);
                    idsByEntity.put(cacheDto.getEntityId(), ids);
                }
                if (!ids.contains(cacheDto.getId())) {
                    ids.add(cacheDto.getId());
                }
            }
        }
        for (Map.Entry<String, List<Long>> entityIds : idsByEntity.entrySet()) {
            deleteRows(entityIds.getKey(), entityIds.getValue());
        }
        cacheDtoList.removeIf(cacheDto -> cacheDto.getOperate() == OperateEnum.DELETE);
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (cacheDto.getOperate() == OperateEnum.ADD) {
                cacheDto.setId(0L);
            }
        }
    }

    /**
     * Writes every ADD DTO as a new row with the template and entry ids it holds.
     */
    public void add() {
        add(null);
    }

    /**
     * Writes every ADD DTO as a new row; a DTO without template id or entry id (0) takes the id of
     * rptTpl and of its current edit entry (isnowedit).
     */
    public void add(DynamicObject rptTpl) {
        long rptTplId = rptTpl == null ? 0L : rptTpl.getLong("id");
        long entryId = rptTpl == null ? 0L : ReportCacheDto.currentEntryId(rptTpl);
        Map<String, List<ReportCacheDto>> addsByEntity = new LinkedHashMap<>(8);
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (cacheDto.getOperate() != OperateEnum.ADD) {
                continue;
            }
            if (cacheDto.getReportId() == 0L) {
                cacheDto.setReportId(rptTplId);
            }
            if (cacheDto.getRepEntryId() == 0L) {
                cacheDto.setRepEntryId(entryId);
            }
            List<ReportCacheDto> adds = addsByEntity.get(cacheDto.getEntityId());
            if (adds == null) {
                adds = new ArrayList<>(16);
                addsByEntity.put(cacheDto.getEntityId(), adds);
            }
            adds.add(cacheDto);
        }
        for (Map.Entry<String, List<ReportCacheDto>> entityAdds : addsByEntity.entrySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityAdds.getKey());
            List<ReportCacheDto> adds = entityAdds.getValue();
            DynamicObject[] rows = new DynamicObject[adds.size()];
            for (int index = 0; index < rows.length; index++) {
                rows[index] = helper.generateEmptyDynamicObject();
                adds.get(index).dtoConvert2Dy(rows[index]);
            }
            helper.save(rows);
            for (int index = 0; index < rows.length; index++) {
                ReportCacheDto cacheDto = adds.get(index);
                cacheDto.setId(rows[index].getLong("id"));
                cacheDto.setOperate(OperateEnum.QUERY);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> select(String entityId, OperateEnum operate, boolean exclude) {
        List<T> result = new ArrayList<>(16);
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (!cacheDto.getEntityId().equals(entityId)) {
                continue;
            }
            if (operate == null || (cacheDto.getOperate() == operate) != exclude) {
                result.add((T) cacheDto);
            }
        }
        return result;
    }

    private static void deleteRows(String entityId, List<Long> ids) {
        new HRBaseServiceHelper(entityId).deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
