/*
 * One dimension: the entity its members are queried from, plus a member list that starts empty and
 * is filled only by the provider's single-dimension load.
 */
package kd.data.fsa.olap;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度：成员所在的实体（如 bcm_entitymembertree）及维度成员
 */
public class OlapServerDimemsionMetaInfo extends OlapServerBaseMetaInfo {
    private String dimEntityName;
    private List<OlapServerDimMemberMetaInfo> dimMembers = new ArrayList<>();

    public String getDimEntityName() {
        return dimEntityName;
    }

    public void setDimEntityName(String dimEntityName) {
        this.dimEntityName = dimEntityName;
    }

    public List<OlapServerDimMemberMetaInfo> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<OlapServerDimMemberMetaInfo> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
