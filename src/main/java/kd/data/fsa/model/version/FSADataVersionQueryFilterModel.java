/*
 * Version-selection options for a data query: a latest-version flag that never reads back as null,
 * and a set of version ids to exclude.
 */
package kd.data.fsa.model.version;

import java.util.HashSet;
import java.util.Set;

/**
 * 数据版本查询过滤：是否使用最新版本及禁用的版本
 */
public class FSADataVersionQueryFilterModel {
    /**
     * Defaults to using the latest version, with an empty modifiable set.
     */
    private Boolean useLatestVersion = Boolean.TRUE;
    private Set<Long> banVersionSet = new HashSet<>();

    public FSADataVersionQueryFilterModel() {
    }

    /**
     * enableVersionSet 无处读取，不保存
     */
    public FSADataVersionQueryFilterModel(Boolean useLatestVersion, Set<Long> banVersionSet, Set<Long> enableVersionSet) {
        this.useLatestVersion = useLatestVersion == null ? Boolean.TRUE : useLatestVersion;
        // Stored as given, so passing null here or to setBanVersionSet replaces the empty default
        // with null.
        this.banVersionSet = banVersionSet;
    }

    public Boolean getUseLatestVersion() {
        return useLatestVersion;
    }

    public void setUseLatestVersion(Boolean useLatestVersion) {
        this.useLatestVersion = useLatestVersion == null ? Boolean.TRUE : useLatestVersion;
    }

    public Set<Long> getBanVersionSet() {
        return banVersionSet;
    }

    public void setBanVersionSet(Set<Long> banVersionSet) {
        this.banVersionSet = banVersionSet;
    }
}
