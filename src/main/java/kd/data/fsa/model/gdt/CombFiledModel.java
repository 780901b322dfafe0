/*
 * Holds one combined measure field and the source-field members it is built from, filled either
 * from a platform DynamicObject row or through setters. It is Serializable, and its members are
 * kept as MemberModel objects in the order of the child entries.
 */
package kd.data.fsa.model.gdt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组合度量属性：由若干源字段成员组合而成的度量字段
 */
public class CombFiledModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long combinationId;
    private String combFiledName;
    private String combFiledNumber;
    /**
     * Starts empty, so getMemberModels is non-null unless a caller sets null.
     */
    private List<MemberModel> memberModels = new ArrayList<>();

    /**
     * 从数据集合的组合度量分录行（datacolcombfields 及其子分录 datacolcombmappings）加载
     */
    public void loadFromDynamicObject(DynamicObject combRow) {
        combinationId = combRow.getLong("COMBINATIONID");
        combFiledName = combRow.getString("combofieldfname");
        combFiledNumber = combRow.getString("combofieldnumber");
        // The member list is replaced, not appended to, so loading a second row drops the first
        // row's members.
        memberModels = new ArrayList<>();
        for (DynamicObject mapping : combRow.getDynamicObjectCollection("datacolcombmappings")) {
            memberModels.add(new MemberModel(mapping.getString("srcfieldnumber"), mapping.getString("srcfieldname"),
                    mapping.getString("srcfieldmemnumber"), mapping.getString("srcfieldmemname")));
        }
    }

    public Long getCombinationId() {
        return combinationId;
    }

    public void setCombinationId(Long combinationId) {
        this.combinationId = combinationId;
    }

    public String getCombFiledName() {
        return combFiledName;
    }

    public void setCombFiledName(String combFiledName) {
        this.combFiledName = combFiledName;
    }

    public String getCombFiledNumber() {
        return combFiledNumber;
    }

    public void setCombFiledNumber(String combFiledNumber) {
        this.combFiledNumber = combFiledNumber;
    }

    public List<MemberModel> getMemberModels() {
        return memberModels;
    }

    public void setMemberModels(List<MemberModel> memberModels) {
        this.memberModels = memberModels;
    }
}
