package com.evrivel.mobile.eossdk;

public final class R {
	private R() {}

	public static final class string {
		private string() {}
		public static int eos_login_protocol_scheme = 0x7f0d002a;
	}

	public static final class drawable {
		private drawable() {}
		public static int close_24px = 0x7f070057;
	}

	public static final class xml {
		private xml() {}
		public static int eossdk_backup_rules = 0x7f100000;
	}
}
