/*
 * Public string fields for one reward entry: giver, amount, time and total.
 */
package com.gardadex.app.yangcongtongxue.entity;

public class PDetails {

	/**
	 * 赏赐人
	 */
	public String info;
	/**
	 * 单次赏赐
	 */
	public String money;
	/**
	 * 赏赐时间
	 */
	public String add_time;
	/**
	 * 总赏赐
	 */
	public String sum_money;
}
