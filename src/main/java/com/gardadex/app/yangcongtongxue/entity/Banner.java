package com.gardadex.app.yangcongtongxue.entity;

public class Banner {
}
