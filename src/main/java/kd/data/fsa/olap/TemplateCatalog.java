/*
 * Catalog node linked to its parent by parentId, which defaults to 0 for a root; the provider
 * walks these links upward when filtering.
 */
package kd.data.fsa.olap;

/**
 * 模板分类：根分类的上级id为0
 */
public class TemplateCatalog extends OlapServerBaseMetaInfo {
    private Long parentId = 0L;

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        return "TemplateCatalog{id=" + getId() + ", number=" + getNumber() + ", name=" + getName() + ", parentId="
                + parentId + "}\n";
    }
}
