/*
 * Serializable value holder for one member of a combined measure: the source field's number and
 * name and the member's number and name, set through the constructor or setters.
 */
package kd.data.fsa.model.gdt;

import java.io.Serializable;

/**
 * 组合度量属性的一个成员：源字段及其成员
 */
public class MemberModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String srcFiledNumber;
    private String srcFiledName;
    private String memberNumber;
    private String memberName;

    public MemberModel() {
    }

    /**
     * Takes four string arguments in a fixed order, so swapping two still compiles; CombFiledModel
     * passes them as field number, field name, member number, member name.
     */
    public MemberModel(String srcFiledNumber, String srcFiledName, String memberNumber, String memberName) {
        this.srcFiledNumber = srcFiledNumber;
        this.srcFiledName = srcFiledName;
        this.memberNumber = memberNumber;
        this.memberName = memberName;
    }

    public String getSrcFiledNumber() {
        return srcFiledNumber;
    }

    public void setSrcFiledNumber(String srcFiledNumber) {
        this.srcFiledNumber = srcFiledNumber;
    }

    public String getSrcFiledName() {
        return srcFiledName;
    }

    public void setSrcFiledName(String srcFiledName) {
        this.srcFiledName = srcFiledName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
