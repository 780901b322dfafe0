/*
 * Plain mutable key/value pair of strings; the no-argument constructor leaves both fields null,
 * and nothing checks either value.
 */
package kd.data.fsa.model;

/**
 * 应用配置参数（fsa_task_control_config 的一条记录）
 */
public class FSAConfigModel {
    private String key;
    private String value;

    public FSAConfigModel() {
    }

    public FSAConfigModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
