/*
 * Built either from four strings, which fill k and a new three-element v, or through the
 * no-argument constructor, which leaves k and v null.
 */
package kd.data.fsa.model.file;

/**
 * 字段映射：k 为维度类型，v 为 [数据表字段编码, 文件源字段, 默认值]
 */
public class FSAFieldMappingModel {
    private String k;

    private Object[] v;

    public FSAFieldMappingModel() {
    }

    public FSAFieldMappingModel(String dimensionType, String paramFieldNumber, String fileSrcField, String defaultValue) {
        this.k = dimensionType;
        this.v = new Object[]{paramFieldNumber, fileSrcField, defaultValue};
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public Object[] getV() {
        return v;
    }

    /**
     * Replaces the whole array with no length check.
     */
    public void setV(Object[] v) {
        this.v = v;
    }
}
