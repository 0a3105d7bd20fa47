/*
 * Pins down the JSON containers: what CoviMap.put stores under each flag, how fromObject and the
 * parsing constructors treat empty, textual and map input, how CoviList reads each kind of
 * element, and what the parsers return for good and malformed text.
 */
package egovframework.baseframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.data.CoviMap;
import egovframework.baseframework.util.JsonUtil;
import egovframework.baseframework.util.json.JSONParser;
import egovframework.baseframework.util.json.JSONSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonContainersTest {

	@Test
	void coviMapFlagsDecideWhatPutStores() throws Exception {
		// Both flags on: the HashMap becomes a CoviMap, the List a CoviList and the entity text
		// plain "<b>".
		CoviMap converting = new CoviMap(true);
		converting.put("nested", new HashMap<>(Map.of("a", "1")));
		converting.put("list", List.of("x"));
		converting.put("html", "&lt;b&gt;");
		assertInstanceOf(CoviMap.class, converting.get("nested"));
		assertInstanceOf(CoviList.class, converting.get("list"));
		assertEquals("<b>", converting.getString("html"));

		CoviMap plain = new CoviMap();
		// Both flags off: values are stored unchanged, so the HashMap stays a HashMap and the
		// entity stays escaped.
		plain.setConvertJSONObject(false);
		plain.put("nested", new HashMap<>(Map.of("a", "1")));
		plain.put("html", "&lt;b&gt;");
		assertEquals(HashMap.class, plain.get("nested").getClass());
		assertEquals("&lt;b&gt;", plain.getString("html"));
		assertEquals("", plain.getString("missing"));

		// Round trip: the JSON text parses back, with the nested object again a CoviMap.
		CoviMap parsed = new CoviMap(converting.toString());
		assertEquals("1", ((CoviMap) parsed.get("nested")).getString("a"));
		assertThrows(Exception.class, () -> new CoviMap("not json"));
	}

	@Test
	void fromObjectStartsEmptyParsesTextAndCopiesMaps() {
		assertTrue(CoviMap.fromObject(null).isEmpty());
		assertTrue(CoviMap.fromObject(" ").isEmpty());
		// A number parsed from JSON is a Number, so getInt narrows it without parsing text.
		assertEquals(7, CoviMap.fromObject("{\"n\":7}").getInt("n"));
		CoviMap copy = CoviMap.fromObject(Map.of("k", "v"));
		assertEquals("v", copy.getString("k"));
	}

	@Test
	void listsFromTextHoldCoviMapsAndGetJSONObjectReadsEachKind() throws Exception {
		// Four elements, one per case getJSONObject handles: an object, a string holding object
		// text, a plain string and bad object text. The entity in the nested object reads back as
		// "&".
		CoviList list = new CoviList("[{\"a\":{\"b\":\"&amp;\"}}, \"{\\\"c\\\":1}\", \"plain\", \"{bad}\"]");
		CoviMap first = list.getMap(0);
		assertEquals("&", ((CoviMap) first.get("a")).getString("b"));
		assertEquals(1, list.getJSONObject(1).getInt("c"));
		// A plain string is not an object and gives null, while bad object text gives an empty
		// map.
		assertNull(list.getJSONObject(2));
		assertTrue(list.getJSONObject(3).isEmpty());
		// A plain Map added afterwards is read back through getJSONObject too.
		list.add(Map.of("m", "x"));
		assertEquals("x", list.getJSONObject(4).getString("m"));
		assertThrows(Exception.class, () -> new CoviList("[1,"));
	}

	@Test
	void parsersGiveCoviContainersAndEmptyListsOnMalformedText() throws Exception {
		String text = "[{\"id\":\"u1\"}]";
		assertEquals("u1", ((CoviList) new JSONParser().parse(text)).getMap(0).getString("id"));
		assertEquals("u1", ((CoviList) JSONSerializer.toJSON(text)).getMap(0).getString("id"));
		// toJSON gives null for broken text, whereas jsonGetObject gives an empty list.
		assertNull(JSONSerializer.toJSON("{"));
		assertEquals("u1", new JSONSerializer().jsonGetObject(text).getMap(0).getString("id"));
		assertEquals("u1", new JsonUtil().jsonGetObject(text).getMap(0).getString("id"));
		assertTrue(new JSONSerializer().jsonGetObject("[").isEmpty());
		// Object text is not a list, so jsonGetObject returns an empty one.
		assertTrue(new JsonUtil().jsonGetObject("{\"not\":\"a list\"}").isEmpty());
	}
}
