/*
 * Serializable base for the scheme, dimension, member, template-catalog and template classes,
 * holding the id, number and name they all share.
 */
package kd.data.fsa.olap;

import java.io.Serializable;

/**
 * 多维模型元数据基类：id、编码、名称
 */
public class OlapServerBaseMetaInfo implements Serializable {
    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
