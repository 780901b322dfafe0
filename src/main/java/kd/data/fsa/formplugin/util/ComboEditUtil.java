package kd.data.fsa.formplugin.util;

/**
 * 混合框（下拉框+编辑框）处理工具类
 */
public class ComboEditUtil {
}
