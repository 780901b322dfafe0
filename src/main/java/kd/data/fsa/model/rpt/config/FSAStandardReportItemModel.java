/*
 * Mutable description of one report item in a tree, built through the twelve-argument constructor
 * or through setters. Tree position is held redundantly in level, showLevel, lineNo, longNumber
 * and rootItemId. The class never derives one of these from another or checks them, so code that
 * moves or renumbers an item must update all of them together.
 */
package kd.data.fsa.model.rpt.config;

/**
 * 准则报表项目：准则报表树中的一个节点（页面缓存中以层级码为键保存为JSON）
 */
public class FSAStandardReportItemModel {
    /**
     * 报表项目ID
     */
    private Long id;
    /**
     * 根项目ID，根节点为空
     */
    private Long rootItemId;
    /**
     * 是否叶子："1" 是，"0" 否
     */
    private String isLeaf;
    private String name;
    private String number;
    /**
     * 层级，根为0
     */
    private Integer level;
    /**
     * 显示层级，层级+1
     */
    private Integer showLevel;
    /**
     * 同级顺序号，从1开始
     */
    private Integer lineNo;
    /**
     * 层级码：各级“显示层级+顺序号”以'|'连接
     */
    private String longNumber;
    private String itemType;
    private Long rootCategory;
    private Long secCategory;

    /**
     * Leaves every field null, including the Integer position fields, so unboxing them before they
     * are set throws NullPointerException.
     */
    public FSAStandardReportItemModel() {
    }

    /**
     * Arguments follow field order; id, rootItemId, rootCategory and secCategory are all Long, so
     * a swapped pair compiles without warning.
     */
    public FSAStandardReportItemModel(Long id, Long rootItemId, String isLeaf, String name, String number, Integer level,
                                      Integer showLevel, Integer lineNo, String longNumber, String itemType,
                                      Long rootCategory, Long secCategory) {
        this.id = id;
        this.rootItemId = rootItemId;
        this.isLeaf = isLeaf;
        this.name = name;
        this.number = number;
        this.level = level;
        this.showLevel = showLevel;
        this.lineNo = lineNo;
        this.longNumber = longNumber;
        this.itemType = itemType;
        this.rootCategory = rootCategory;
        this.secCategory = secCategory;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRootItemId() {
        return rootItemId;
    }

    public void setRootItemId(Long rootItemId) {
        this.rootItemId = rootItemId;
    }

    /**
     * This is a String, not a boolean, so test it against "1" rather than for true.
     */
    public String getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(String isLeaf) {
        this.isLeaf = isLeaf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    /**
     * Not computed from level; setting one leaves the other unchanged.
     */
    public Integer getShowLevel() {
        return showLevel;
    }

    public void setShowLevel(Integer showLevel) {
        this.showLevel = showLevel;
    }

    public Integer getLineNo() {
        return lineNo;
    }

    public void setLineNo(Integer lineNo) {
        this.lineNo = lineNo;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Long getRootCategory() {
        return rootCategory;
    }

    public void setRootCategory(Long rootCategory) {
        this.rootCategory = rootCategory;
    }

    public Long getSecCategory() {
        return secCategory;
    }

    public void setSecCategory(Long secCategory) {
        this.secCategory = secCategory;
    }
}
