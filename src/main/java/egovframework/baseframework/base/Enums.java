/*
 * Holds the fixed codes for license checks and call results. The two license enums each carry an
 * int value, so a code can be stored or compared as a number instead of by its constant name.
 */
package egovframework.baseframework.base;

public class Enums {
	
	public static enum LicenseConfirmCode{
		UnConfirmedDomain	(1), 	//등록되지 않은 도메인
		PeriodExpiration		(10),
		PeriodLimit			(11),
		UserCountLimit		(100),
		LicenseConfirm		(1000);	//라이센스 확인 성공
		
		private final int value;
		LicenseConfirmCode(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	public static enum LicenseLimitCode {
		LIUCOver			(1),	//AccessUserCount 오버
		LIExUPExpired		(2),	//License만료
		NONE				(3);	//정상

		private final int value;
		LicenseLimitCode(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		/**
		 * Scans values() for a matching number. Any unmatched int, such as 0 or 4, falls back to
		 * NONE instead of throwing.
		 */
		public static LicenseLimitCode valueOf(int value) {
			for(LicenseLimitCode l : LicenseLimitCode.values()) {
				if(l.getValue() == value)
					return l;
			}
			return NONE;
		}
	}
	
	public static enum Return {
		SUCCESS,
		FAIL,
		NOT_AHTHENTICATION;
	}
}
