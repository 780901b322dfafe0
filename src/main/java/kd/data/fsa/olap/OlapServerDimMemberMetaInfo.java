/*
 * One dimension member as read by the provider: long number, parent id, level and leaf flag, on
 * top of the base id, number and name.
 */
package kd.data.fsa.olap;

import java.util.Objects;

/**
 * 维度成员：长编码以'!'分隔，维度根成员的长编码即维度编码；上级id为0表示没有上级
 */
public class OlapServerDimMemberMetaInfo extends OlapServerBaseMetaInfo {
    private String longNumber;
    /**
     * Defaults to 0, which the provider's member loader treats as the dimension root.
     */
    private Long parent = 0L;
    private Integer level;
    private boolean leaf;

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * Equality and hash use only the id, so members with equal ids match whatever their numbers
     * are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof OlapServerDimMemberMetaInfo && Objects.equals(getId(), ((OlapServerDimMemberMetaInfo) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return getLongNumber() + " " + getName();
    }
}
