package com.aldalio.module.iap;

public final class R {
	private R() {
	}

	public static final class id {
		private id() {
		}

		public static final int back_btn = 0x7f09005c;
		public static final int monthly_ll = 0x7f090134;
		public static final int permanent_ll = 0x7f090171;
		public static final int yearly_ll = 0x7f090235;
		public static final int bill_tv = 0x7f090062;
		public static final int premium_tv = 0x7f09017a;
		public static final int type_tv = 0x7f090219;
		public static final int price_tv = 0x7f09017c;
		public static final int premium_title_tv = 0x7f090179;
	}

	public static final class layout {
		private layout() {
		}

		public static final int frag_bill = 0x7f0c0035;
		public static final int item_bill = 0x7f0c0041;
	}

	public static final class string {
		private string() {
		}

		public static final int str_premium_title = 0x7f120107;
		public static final int period_monthly_6 = 0x7f1200f0;
		public static final int period_yearly = 0x7f1200f1;
		public static final int btn_subscribe = 0x7f12002c;
		public static final int bill_monthly_6 = 0x7f120023;
		public static final int bill_monthly = 0x7f120022;
		public static final int gp_public_key = 0x7f120069;
		public static final int bill_yearly = 0x7f120025;
		public static final int sub_monthly_6 = 0x7f12010a;
		public static final int bill_once = 0x7f120024;
		public static final int sub_yearly = 0x7f12010d;
		public static final int sub_permanently = 0x7f12010b;
		public static final int period_monthly = 0x7f1200ef;
		public static final int str_premium_user = 0x7f120108;
		public static final int sub_price = 0x7f12010c;
		public static final int str_pending_user = 0x7f120106;
		public static final int sub_monthly = 0x7f120109;
	}

	public static final class style {
		private style() {
		}

		public static final int AppDialogTheme = 0x7f130009;
		public static final int ShapeAppearanceOverlay_MaterialAlertDialog_Rounded = 0x7f1301a3;
	}

	public static final class color {
		private color() {
		}

		public static final int colorPrimaryVariant = 0x7f060037;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int back_btn_arrow = 0x7f08007d;
		public static final int bg_radius = 0x7f08007e;
	}
}
