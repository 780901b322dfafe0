// Stand-in for the platform's metadata cache (host program, not rebuilt): the entity of a registered form, or null.
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        FormMeta meta = FormMeta.find(entity);
        return meta == null ? null : meta.getEntityType();
    }
}
