/*
 * Runs the library as an application would: it checks the arguments, builds the Spring context,
 * prints the licence result for the user and page, and resolves each further argument as a Korean
 * message. The Redis pool is closed in finally, so it is closed even when the context or a lookup
 * fails.
 */
package example;

import egovframework.baseframework.util.LicenseHelper;
import egovframework.baseframework.util.RedisShardsUtil;

import java.util.Locale;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * What an application does with the library: builds its Spring context from application-context.xml,
 * checks a user's licence and reads messages.
 *
 * Arguments: userCode domainID domainUrl pageUrl [messageCode ...]
 */
public class Example {

	public static void main(String[] args) {
		if (args.length < 4) {
			System.out.println("usage: userCode domainID domainUrl pageUrl [messageCode ...]");
			return;
		}
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("application-context.xml")) {
			// checkLicense takes the page URL first, then user code, domain ID and domain URL, so
			// the arguments are passed out of their command-line order.
			System.out.println("checkLicense: " + LicenseHelper.checkLicense(args[3], args[0], args[1], args[2]));
			for (int i = 4; i < args.length; i++) {
				System.out.println(args[i] + ": " + context.getMessage(args[i], null, Locale.KOREAN));
			}
		} catch (Exception e) {
			System.out.println("failed: " + e);
		} finally {
			RedisShardsUtil.getInstance().close();
		}
	}
}
