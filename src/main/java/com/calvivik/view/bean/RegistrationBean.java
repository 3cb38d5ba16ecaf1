package com.calvivik.view.bean;

import java.util.List;

/**
 * The attendance buttons of the sign-in screen, read from the server's JSON by field name.
 */
public class RegistrationBean {
	private List<Item> signbtns;

	public List<Item> getSignbtns() {
		return signbtns;
	}

	/** One sign-in or sign-out button: its type ("...On..." or "...Off..."), time, whether it can be pressed, and the sign done. */
	public static class Item {
		private String type;
		private String time;
		private String isEnable;
		private Detail detail;

		public String getType() {
			return type;
		}

		public String getTime() {
			return time;
		}

		public String getIsEnable() {
			return isEnable;
		}

		public Detail getDetail() {
			return detail;
		}
	}

	/** The sign already done for a button. */
	public static class Detail {
		private String signTime;

		public String getSignTime() {
			return signTime;
		}
	}
}
