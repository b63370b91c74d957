/*
 * Holds one past task record as plain strings: add time, money, title, content, upimg and
 * upschedule. Each field is read and written through its own getter and setter, with no checks or
 * conversion. No defaults are set, so any field not set stays null.
 */
package com.gardadex.app.yangcongtongxue.entity;

public class HistoryTask {
	private String addtime;
	private String money;
	private String taskcontent;
	private String tasktitle;
	private String upimg;
	private String upschedule;
	
	
	public String getUpimg() {
		return upimg;
	}
	public void setUpimg(String upimg) {
		this.upimg = upimg;
	}
	public String getAddtime() {
		return addtime;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public String getUpschedule() {
		return upschedule;
	}
	public void setUpschedule(String upschedule) {
		this.upschedule = upschedule;
	}
	public String getTasktitle() {
		return tasktitle;
	}
	public void setTasktitle(String tasktitle) {
		this.tasktitle = tasktitle;
	}
	public String getTaskcontent() {
		return taskcontent;
	}
	public void setTaskcontent(String taskcontent) {
		this.taskcontent = taskcontent;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	
}
