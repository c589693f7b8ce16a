package com.zalladex.eosvoice;

public final class R {
	private R() {}

	public static final class string {
		private string() {}
		public static int eos_login_protocol_scheme = 0x7f0d002a;
	}
}
