/*
 * Feeds one exception of each kind through CoviExcepHndlr.occur and checks the single line each
 * one writes to errorLogger, then checks that ExceptionHelper.getCause walks a cause chain to its
 * end. Each expected line is a bracketed category tag, the package argument, and the message; a
 * business exception's message is replaced by a code built from the package.
 */
package egovframework.baseframework.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egovframework.baseframework.CapturedLog;

import java.io.IOException;
import java.util.List;

import org.egovframe.rte.fdl.cmmn.exception.EgovBizException;
import org.egovframe.rte.fdl.cmmn.exception.FdlException;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.transaction.TransactionSystemException;

class ExceptionHandlingTest {

	@Test
	void eachKindOfExceptionReachesTheErrorLog() {
		CoviExcepHndlr handler = new CoviExcepHndlr();
		// Has a cause: both its logged text and its own getMessage become E.BIZ.pkg, which is
		// checked on this same object after the log closes.
		EgovBizException biz = new EgovBizException("biz", new IllegalStateException("cause"));
		try (CapturedLog log = new CapturedLog("errorLogger")) {
			handler.occur(biz, "pkg");
			// A business exception without a cause is expected to log nothing, so ten calls give
			// nine lines.
			handler.occur(new EgovBizException("unwrapped", null), "pkg");
			handler.occur(new NullPointerException("npe"), "pkg");
			handler.occur(new TransactionSystemException("tx"), "pkg");
			handler.occur(new DuplicateKeyException("dup"), "pkg");
			handler.occur(new DataAccessResourceFailureException("da"), "pkg");
			// IllegalArgumentException is tagged RUN: a runtime exception matching none of the
			// more specific kinds gets the generic runtime tag.
			handler.occur(new IllegalArgumentException("run"), "pkg");
			handler.occur(new FdlException("fdl"), "pkg");
			handler.occur(new IOException("io"), "pkg");
			handler.occur(new Exception("etc"), "pkg");
			assertEquals(List.of("[BIZ] pkg : E.BIZ.pkg", "[NULL] pkg : npe", "[TX] pkg : tx", "[DUP] pkg : dup", "[DA] pkg : da",
					"[RUN] pkg : run", "[FDL] pkg : fdl", "[IO] pkg : io", "[ETC] pkg : etc"), log.messages);
		}
		assertEquals("E.BIZ.pkg", biz.getMessage());
	}

	@Test
	void getCauseFindsTheRootCause() {
		IOException root = new IOException("root");
		// Two levels of wrapping; the innermost IOException itself is returned, compared by
		// identity.
		assertSame(root, ExceptionHelper.getCause(new RuntimeException(new IllegalStateException(root))));
		Exception alone = new Exception("alone");
		// With no cause, the exception passed in comes back.
		assertTrue(ExceptionHelper.getCause(alone) == alone);
	}
}
