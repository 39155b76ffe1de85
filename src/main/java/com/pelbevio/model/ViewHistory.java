package com.pelbevio.model;

/**
 * 浏览历史中的楼盘:字段与收藏的楼盘相同
 */
public class ViewHistory extends MyFavorite {
}
