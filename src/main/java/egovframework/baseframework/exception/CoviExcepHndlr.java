/*
 * Handles exceptions raised in eGovFrame service code by sorting each one by type and passing it,
 * with the package name and a short category code, to BaseLoggerHelper.errorLogger. The checks run
 * from specific to general, so a subclass is matched before its parent's branch. Any exception
 * thrown while logging is caught and written to devLogger, so occur never passes one on.
 */
package egovframework.baseframework.exception;

import egovframework.baseframework.logging.BaseLoggerHelper;

import java.io.IOException;
import java.nio.file.AccessDeniedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.egovframe.rte.fdl.cmmn.exception.EgovBizException;
import org.egovframe.rte.fdl.cmmn.exception.FdlException;
import org.egovframe.rte.fdl.cmmn.exception.handler.ExceptionHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.transaction.TransactionException;

public class CoviExcepHndlr  implements ExceptionHandler {
	/**
	 * FATAL Exception 로그를 생성하기 위한 Logger
	 */
	protected Log FLogger = LogFactory.getLog("fatalLogger");

	/**
	 * Developer Exception 로그를 출력하기 위한 Logger
	 */
	protected Log devLogger = LogFactory.getLog("devLogger");

	/**
	 * 발생한 Exception을 처리한다.
	 * 
	 * @param ex
	 *            Exception
	 * @param packageName
	 *            String
	 */
	public void occur(Exception ex, String packageName) {
		
		try {
			devLogger.debug("Exception :: " + ex);
			
			if (ex instanceof EgovBizException) {
				Exception exx = (Exception)((EgovBizException)ex).getWrappedException();
				// A business exception with no wrapped cause is neither renamed nor passed to
				// errorLogger; only the debug line above records it.
				if( exx != null) {
					((EgovBizException) ex).setMessage("E.BIZ." + packageName);
					BaseLoggerHelper.errorLogger(ex, packageName, "BIZ");
				}
			}
			else if (ex instanceof NullPointerException) {
				// Checked before the RuntimeException branch, since NullPointerException is a
				// RuntimeException and would otherwise get RUN.
				BaseLoggerHelper.errorLogger(ex, packageName, "NULL");
			}else if (ex instanceof RuntimeException) {
				if(ex instanceof TransactionException) {
					BaseLoggerHelper.errorLogger(ex, packageName, "TX");
				} else if(ex instanceof DuplicateKeyException) {
					// DuplicateKeyException is a Spring DataAccessException, so this test must
					// stay ahead of the DA test to keep its DUP code.
					BaseLoggerHelper.errorLogger(ex, packageName, "DUP");
				} else if(ex instanceof AccessDeniedException) {
					BaseLoggerHelper.errorLogger(ex, packageName, "AD");
				} else if(ex instanceof DataAccessException) {
					BaseLoggerHelper.errorLogger(ex, packageName, "DA");
				} else {
					BaseLoggerHelper.errorLogger(ex, packageName, "RUN");
				}
			}
			else if (ex instanceof FdlException) {
				BaseLoggerHelper.errorLogger(ex, packageName, "FDL");
			}
			else if (ex instanceof IOException) {
				BaseLoggerHelper.errorLogger(ex, packageName, "IO");
			} else {
				BaseLoggerHelper.errorLogger(ex, packageName, "ETC");
			} 
		} catch (Exception e) {
			// Catches failures inside the logging itself, so the caller's flow is never
			// interrupted by this handler.
			devLogger.error("FormCon", e);
		}		

	}

}
