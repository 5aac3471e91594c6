/*
 * Serves HTTP requests from a local client. It decodes the request path and parameters, then sends
 * the path to one of several branches: a health check (ALIVE as JSON, or as a 1x1 JPEG), a version
 * report, a certificate list, or a scrape run. Parameters come from the raw query on GET and from
 * the body otherwise, decoded with the charset from content-type or with UTF-8. A data field, when
 * present, replaces them, and a valid callback wraps the reply as JSONP. Every JSON reply carries
 * ErrorCode, ErrorMessage and Result.
 */
package kr.co.solledor.sasapi.engine.task;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.cert.CertManager3;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.crypt.SeedPublic;
import kr.co.solledor.sasapi.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/* 모듈은 1개만 사용한다. */
public class HttpTaskSingle implements HttpHandler {
	/**
	 * Each branch sends its own headers before any body is written; returnString is filled only by
	 * the branches that leave writing to the common step at the end.
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		/* Request Method (GET/POST) */
		String requestMethod = exchange.getRequestMethod();
		/* Request URI */
		String requestUri = exchange.getRequestURI().toString();
		/* Request Header 에서의 content-type */
		String mimeType = exchange.getRequestHeaders().getFirst("content-type");
		/* 인코딩 */
		String encoding = "";

		// The index must be above zero, so a charset= at the very start of the header is ignored;
		// for "text/plain; charset=EUC-KR; x=1", first points just past the 8 characters of
		// charset= and the value is cut at the next semicolon, giving EUC-KR.
		if (mimeType != null && mimeType.indexOf("charset=") > 0) {
			int first = mimeType.indexOf("charset=") + 8;

			if (mimeType.indexOf(";", first) > 0) {
				encoding = mimeType.substring(first, mimeType.indexOf(";", first));
			} else {
				encoding = mimeType.substring(first);
			}
		}

		// With no header or no charset parameter the encoding falls back to UTF-8, which both the
		// body decoding and URLDecoder below depend on.
		if (encoding.length() == 0) {
			encoding = "UTF-8";
		}

		/* 맨앞에 있는 / 제거 */
		if (requestUri.startsWith("/")) {
			// Dropping the leading slash and any query lets the path be compared directly with
			// names such as ALIVE; "/VERSION?x=1" becomes "VERSION".
			requestUri = requestUri.substring(1);
		}

		/* ? 가 있다면... URI 파라매터 전까지만... */
		int paramIndexFirst = requestUri.indexOf("?");

		if (paramIndexFirst != -1) {
			requestUri = requestUri.substring(0, paramIndexFirst);
		}

		String param = null;

		/* 만약 요청이 GET 이라면... */
		if (requestMethod.equalsIgnoreCase("GET")) {
			/* 파라매터... */
			param = exchange.getRequestURI().getRawQuery();
		} else {
			/* 바디... */
			InputStream in = exchange.getRequestBody();

			if (in != null) {
				/* 전문 데이터 읽기 (POST BODY) */
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int readLen = -1;

				// The whole body is buffered before decoding, so a multibyte character split
				// across two 1024-byte chunks still decodes correctly.
				while ((readLen = in.read(buff)) >= 0) {
					bao.write(buff, 0, readLen);
				}

				bao.flush();

				byte[] byteArray = null;

				byteArray = bao.toByteArray();
				bao.close();

				// An empty body gives an empty string rather than null, so query parsing still
				// runs and yields a single empty key.
				if (byteArray == null || byteArray.length == 0) {
					param = "";
				} else {
					param = new String(byteArray, encoding);
				}
			}
		}
		
		String callback = null;
		String data = null;

		// GET queries and POST bodies are both treated as key=value pairs; callback and data are
		// taken raw from the pairs and only then URL-decoded with the request encoding.
		if (param != null) {
			Map queryMap = null;
			
			try {
				queryMap = parseQuery(param);
			} catch (Exception ignore) {
			}
			
			if (queryMap != null) {
				callback = (String)queryMap.get("callback");
				data = (String)queryMap.get("data");
				
				if (callback != null) {
					callback = URLDecoder.decode(callback, encoding);

					/* JSONP 콜백 이름으로 허용되지 않는 문자가 있으면 콜백을 사용하지 않는다. */
					if (!callback.matches("[A-Za-z0-9_$.]*")) {
						callback = null;
					}
				}
				
				if (data != null) {
					data = URLDecoder.decode(data, encoding);
				}
			}
		}
		
		// When a data field was sent, its decoded value becomes the scrape options; otherwise the
		// raw query or body is passed on as is and must itself be JSON.
		if (data != null) {
			param = data;
		}
		
		String returnString = null;

		/* ALIVE 요청이라면... */
		if (requestUri.equalsIgnoreCase("ALIVE.jpg")) {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "image/*");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			// A length of 0 tells the server to send the body chunked, with no length fixed in
			// advance; every branch here does the same.
			exchange.sendResponseHeaders(200, 0);

			// A single black pixel encoded as JPEG lets a page probe the server with an image tag;
			// this branch writes and closes its own stream, so returnString stays null.
			BufferedImage bImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			bImage.setRGB(0, 0, 0x000000);

			OutputStream os = exchange.getResponseBody();
			ImageIO.write(bImage, "jpg", os);

			os.flush();
			os.close();
		} else if (requestUri.equalsIgnoreCase("ALIVE")) {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject outputJson = new JSONObject();
			JSONObject resultJson = new JSONObject();
			resultJson.put("Alive", "true");
			
			outputJson.put("ErrorCode", "00000000");
			outputJson.put("ErrorMessage", "");
			outputJson.put("Result", resultJson);
			
			returnString = outputJson.toJSONString();
		} else if (requestUri.equalsIgnoreCase("VERSION")) {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject outputJson = new JSONObject();
			JSONObject resultJson = new JSONObject();
			
			resultJson.put("Version", SASEnvironment.getString("_SAS_CONFIG_VERSION"));
			
			outputJson.put("ErrorCode", "00000000");
			outputJson.put("ErrorMessage", "");
			outputJson.put("Result", resultJson);
			
			returnString = outputJson.toJSONString();
		} else if (requestUri.equalsIgnoreCase("CERTLIST")) {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject outputJson = new JSONObject();
			JSONObject resultJson = new JSONObject();
			
			// A new CertManager3 is created for every CERTLIST request, and its JSON list is
			// placed under CertList.
			CertManager3 cMng = new CertManager3();
			resultJson.put("CertList", cMng.getCertListToJson());
			
			outputJson.put("ErrorCode", "00000000");
			outputJson.put("ErrorMessage", "");
			outputJson.put("Result", resultJson);
			
			returnString = outputJson.toJSONString();
		} else if (requestUri.equalsIgnoreCase("SCRAP")) {
			// runScrap sends its own headers before returning its JSON, so the common writing step
			// below handles its reply.
			returnString = runScrap(exchange, param);
		} else {
			// Unknown paths get a 404 with an empty body, and since returnString stays null
			// nothing more is written.
			exchange.sendResponseHeaders(404, 0);
			exchange.getResponseBody().close();
		}

		// With callback cb and reply {...}, the body becomes cb({...}); and is always encoded as
		// UTF-8 to match the declared content type.
		if (returnString != null) {
			OutputStream os = exchange.getResponseBody();
			
			if (callback != null) {
				writeString(os, callback + "(" + returnString + ");");
			} else {
				writeString(os, returnString);
			}

			os.flush();
			os.close();
		}
	}

	/**
	 * Status 200 is sent before the options are even parsed, so every failure here is reported
	 * through ErrorCode rather than through the HTTP status.
	 */
	private static String runScrap(HttpExchange exchange, String options) throws IOException {
		String errcode;
		String errmsg;

		Headers responseHeaders = exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", "text/html;charset=UTF-8");
		responseHeaders.set("Access-Control-Allow-Origin", "*");

		/* 응답 길이를 미리 지정하지 않는다. (0 = chunked) */
		exchange.sendResponseHeaders(200, 0);

		JSONParser parser = new JSONParser();

		JSONObject outputJson = new JSONObject();
		JSONObject resultJson = new JSONObject();

		JSONObject optionsJson = null;
		
		try {
			optionsJson = (JSONObject) parser.parse(options);
		} catch (Exception ignore) {
		}

		// Null options, a parse error or a top-level array all leave optionsJson null and end the
		// request with 80000001.
		if (optionsJson == null) {
			errcode = "80000001";
			errmsg = "요청전문(JSON)형식이 잘못되었습니다.";

			outputJson.put("ErrorCode", errcode);
			outputJson.put("ErrorMessage", errmsg);
			outputJson.put("Result", resultJson);

			return outputJson.toJSONString();
		}

		JSONArray inputSet;

		try {
			// A missing or non-array InputList becomes null and is treated like an empty list:
			// success with an empty ResultList.
			inputSet = (JSONArray) optionsJson.get("InputList");
		} catch (Exception ignore) {
			ignore.printStackTrace();
			inputSet = null;
		}
		
		String randomBytesBase64;
		
		try {
			randomBytesBase64 = (String)optionsJson.get("random-bytes");
		} catch (Exception ignore) {
			ignore.printStackTrace();
			randomBytesBase64 = null;
		}
		
		SeedPublic seed = null;
		
		JSONArray resultSet = new JSONArray();

		if (inputSet == null || inputSet.size() == 0) {
			resultJson.put("ResultList", resultSet);

			outputJson.put("ErrorCode", "00000000");
			outputJson.put("ErrorMessage", "");
			outputJson.put("Result", resultJson);

		} else {
			SASManager sm;

			try {
				// The manager is fetched for each request, and release is attempted after the
				// results are built, whether or not the runs succeeded.
				sm = SASManager.getInstance(false);
			} catch (Exception e) {
				e.printStackTrace();
				sm = null;
			}

			if (sm != null) {
				// When random-bytes is supplied, its decoded bytes derive the key of a SeedPublic
				// cipher registered on the manager under Crypto; a Base64 failure ends the request
				// with 8000F104.
				if (randomBytesBase64 != null) {
					byte[] randomBytes = null;
					
					try {
						randomBytes = Base64.decode(randomBytesBase64);
					} catch (Exception e) {
						e.printStackTrace();
						
						errcode = "8000F104";
						errmsg = "해당 모듈을 실행하는데 실패하였습니다.";

						outputJson.put("ErrorCode", errcode);
						outputJson.put("ErrorMessage", errmsg);
						outputJson.put("Result", resultJson);

						return outputJson.toJSONString();
					}
					
					if (randomBytes != null) {
						seed = new SeedPublic();
						seed.driveKeyFromByteArray(randomBytes);
						seed.setBinaryMode(SeedPublic.BASE64_MODE);
						seed.setPrefix("|SASAPI_Encrypt|");
						sm.setObject(seed, "Crypto");
					}
				}	
				
				for (int i = 0; i < inputSet.size(); i++) {
					String xmlString;

					try {
						// Each entry is run with its position as the index; a failing run is
						// replaced by a fixed error object, so the list keeps one entry per input.
						xmlString = sm.run(i, inputSet.get(i).toString());
					} catch (Exception e) {
						e.printStackTrace();

						xmlString = "{\n" +
									"\"Output\": {\n" +
									"      \"ErrorCode\": \"8000F104\",\n" +
									"      \"ErrorMessage\": \"해당 모듈을 실행하는데 실패하였습니다.\"\n" +
									"   }\n" +
									"}";
					}

					// parseJson returns null for text that is not a JSON object, so such an entry
					// appears as null in the list.
					resultSet.add(parseJson(xmlString));
				}
				
				if (seed == null) {
					resultJson.put("ResultList", resultSet);
				} else {
					// Encryption covers the serialized array, so the client receives ResultList as
					// one string instead of an array.
					resultJson.put("ResultList", seed.enc(resultSet.toJSONString()));
				}
				
				errcode = "00000000";
				errmsg = "";
			} else {
				// If the manager cannot be obtained, no input is run and 8000F104 is reported.
				errcode = "8000F104";
				errmsg = "해당 모듈을 실행하는데 실패하였습니다.";
			}

			outputJson.put("ErrorCode", errcode);
			outputJson.put("ErrorMessage", errmsg);
			outputJson.put("Result", resultJson);
			
			try {
				sm.release();
			} catch (Exception ignore) {
			}
		}
		
		return outputJson.toJSONString();
	}
	
	/* 주어진 쿼리 스트링을 Map 으로 반환 */
	private static Map parseQuery(String query) {
		// Splits on & and then on =, keeping the text between the first and second = of each pair;
		// a pair without a value maps to an empty string, and a repeated key keeps its last value.
		// For "callback=cb&data=%7B%7D" the map holds cb and %7B%7D, both still URL-encoded.
		Map map = new HashMap();

		try {
			String[] values = query.split("&");

			for (String s : values) {
				String[] parts = s.split("=");

				if (parts.length > 1) {
					map.put(parts[0], parts[1]);
				} else {
					map.put(parts[0], "");
				}
			}
			
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/* 주어진 스트링을 OutputStream 에 기록해 준다. */
	private static void writeString(OutputStream output, String text) throws IOException {
		// Always emits UTF-8, whatever encoding the request used.
		byte[] data = text.getBytes("UTF-8");

		if ((output == null) || (data == null)) {
			return;
		}

		output.write(data);
	}

	/* 주어진 스트링을 JSONObject 로 변환해 준다. */
	private static JSONObject parseJson(String param) {
		// Returns null instead of throwing when the text is not valid JSON or is not an object.
		JSONParser parser = new JSONParser();
		JSONObject json = null;
		
		try {
			json = (JSONObject)parser.parse(param);
		} catch (Exception ignore) {
		}
		
		return json;
	}
}
