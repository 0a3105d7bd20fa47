/*
 * Drives three web pieces through standalone MockMvc setups around a small controller: LogFilter
 * recording page moves, CoviSimpleMappingExceptionResolver choosing views, statuses and model
 * attributes for thrown exceptions, and XSSUtils escaping markup. Each handler only returns text
 * or throws one exception, so each request selects the branch its assertion expects.
 */
package egovframework.baseframework.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import egovframework.baseframework.CapturedLog;
import egovframework.baseframework.exception.CoviSimpleMappingExceptionResolver;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;

class WebPartsTest {

	/**
	 * login.do and setSamlIDPData throw as upload.do and fail.do do, yet the resolver is expected
	 * to answer them differently.
	 */
	@Controller
	static class Pages {
		@RequestMapping("/main.do")
		@ResponseBody
		String main() {
			return "main page";
		}

		@RequestMapping("/upload.do")
		String upload() {
			// 10 * 1024 * 1024 bytes is the limit the resolver's message shows as [10mb].
			throw new MaxUploadSizeExceededException(10 * 1024 * 1024);
		}

		@RequestMapping("/part.do")
		String part() {
			throw new MultipartException("broken part");
		}

		@RequestMapping("/fail.do")
		String fail() {
			throw new IllegalStateException("failed");
		}

		@RequestMapping("/login.do")
		String login() {
			throw new MaxUploadSizeExceededException(1024 * 1024);
		}

		@RequestMapping("/saml.do")
		String setSamlIDPData() {
			throw new IllegalStateException("saml failed");
		}
	}

	@Test
	void logFilterServesThePageAndLogsItsMove() throws Exception {
		// The filter wraps the whole dispatch, so it sees every path the mock requests.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new Pages()).addFilters(new LogFilter()).build();
		try (CapturedLog log = new CapturedLog("pageMoveLogger")) {
			assertEquals("main page", mvc.perform(get("/main.do")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
			// A request for a JSP under WEB-INF is expected not to be logged, leaving only
			// /main.do in the list.
			mvc.perform(get("/WEB-INF/views/layout/header.jsp"));
			assertEquals(List.of("/main.do"), log.messages);
		}
	}

	@Test
	void resolverAnswersUploadsAjaxAndOtherRequests() throws Exception {
		CoviSimpleMappingExceptionResolver resolver = new CoviSimpleMappingExceptionResolver();
		Properties mappings = new Properties();
		// Mappings are keyed by the exception's simple class name; any unmapped exception falls to
		// error/default.
		mappings.putAll(Map.of("MaxUploadSizeExceededException", "error/upload", "MultipartException", "error/part"));
		resolver.setExceptionMappings(mappings);
		resolver.setDefaultErrorView("error/default");
		// Only error/upload gets a status code; other views keep the default status.
		resolver.addStatusCode("error/upload", 413);
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new Pages()).setHandlerExceptionResolvers(resolver).build();

		// Upload failure: status 413, the mapped view, and a message naming the limit in
		// megabytes.
		mvc.perform(post("/upload.do").contentType(MediaType.MULTIPART_FORM_DATA)).andExpect(status().is(413))
				.andExpect(view().name("error/upload"))
				.andExpect(model().attribute("message", "Upload files is Maximum upload size of [10mb] exceeded  "));
		mvc.perform(post("/part.do").contentType(MediaType.MULTIPART_FORM_DATA)).andExpect(view().name("error/part"))
				.andExpect(model().attribute("message", "broken part"));
		// With a JSON Accept header the exception's message is put in ajax; without it there is no
		// ajax attribute and the exception itself is in the model.
		mvc.perform(get("/fail.do").accept(MediaType.APPLICATION_JSON)).andExpect(view().name("error/default"))
				.andExpect(model().attribute("ajax", "failed"));
		mvc.perform(get("/fail.do")).andExpect(view().name("error/default")).andExpect(model().attributeDoesNotExist("ajax"))
				.andExpect(model().attributeExists("exception"));
		// login.do reaches the same upload view as upload.do but is expected to get no message
		// attribute.
		mvc.perform(post("/login.do").contentType(MediaType.MULTIPART_FORM_DATA)).andExpect(view().name("error/upload"))
				.andExpect(model().attributeDoesNotExist("message"));
		// The setSamlIDPData handler is expected to get no ajax attribute even with a JSON Accept
		// header.
		mvc.perform(get("/saml.do").accept(MediaType.APPLICATION_JSON)).andExpect(view().name("error/default"))
				.andExpect(model().attributeDoesNotExist("ajax"));
	}

	@Test
	void xssFilterEscapesThroughItsReflectiveCall() {
		// Angle brackets become &lt; and &gt;, and each single quote becomes &#39;.
		assertEquals("&lt;script&gt;alert(&#39;x&#39;)&lt;/script&gt;", XSSUtils.XSSFilter("<script>alert('x')</script>"));
	}
}
