/*
 * Holds weather readings and a city name as public strings, with no parsing.
 */
package com.calvivik.view.bean;

public class Weather {

	public String temp_c;// 温度
	public String condition;
	public String wind_condition;// 风向
	public String icon;// 天气小标志
	public String cityName;// 城市名字
	public Weather() {

	}
}
