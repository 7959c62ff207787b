/*
 * Talks to a remote file and image service over HTTP. create posts a JSON body to the base URL
 * plus an endpoint path and turns the returned data.filePath into a full address, update puts a
 * JSON body to an existing /file/ key, delete sends a DELETE and get fetches image metadata.
 * create and update both build their body through excuteData, which fills suffix and source and
 * then copies the non-blank transform fields of the optional bo. Responses are parsed with the
 * shared DEFAULT_MAPPER, and every caught failure is printed and turned into null or false instead
 * of being thrown.
 */
package cn.talbenia.cp.hades.client;

import cn.talbenia.cp.hades.client.bo.HadesClientImgBo;
import cn.talbenia.cp.hades.client.enums.HadesClientEnum;
import cn.talbenia.cp.hades.client.enums.HadesMediaEnum;
import cn.talbenia.cp.hades.client.utils.HttpUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class HadesClient {
    /**
     * Built once at class load and shared by every request and response, so its settings hold for
     * all calls.
     */
    static final ObjectMapper DEFAULT_MAPPER = createDefaultObjectMapper();

    static final String imgUrl = "http://fs.hades.example/";

    /**
     * Writes every field, nulls included, and ignores unknown response fields so extra server keys
     * don't break parsing, but rejects numbers for enum fields.
     */
    static ObjectMapper createDefaultObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true);
        return mapper;
    }

    /**
     * Swaps each /image/ segment for /image/metadata/ and returns the response's data map, so
     * base/image/a.png is read from base/image/metadata/a.png. A URL containing /file/ returns
     * null without a request, as does a URI or I/O failure.
     */
    public static Map get(String url) {
        if (url.contains("/file/")) {
            return null;
        }
        String result = null;
        try {
            result = HttpUtils.get(url.replace(HadesClientEnum.IMG.getValue(), HadesClientEnum.IMG_META.getValue()));
            Map m = DEFAULT_MAPPER.readValue(result, HashMap.class);
            // Gives null when the response has no data key.
            return (Map) m.get("data");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the Boolean under data, and false when that key is missing, the response can't be
     * parsed or the URI is invalid.
     */
    public static boolean delete(String url) {
        String result = null;
        try {
            result = HttpUtils.delete(url);
            Object flag = getKeyFromDataOfResult(result, "data");
            if (flag == null) {
                return false;
            }
            return (Boolean) flag;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only keys containing /file/ are accepted; others return false before any request. source is
     * either an http address passed through or a local path whose bytes are sent Base64-encoded.
     */
    public static boolean update(String key, String source, HadesClientImgBo bo) {
        if (!key.contains("/file/")) {
            return false;
        }
        String result = null;
        try {
            Map<String, String> json = excuteData(source, bo);
            result = HttpUtils.put(key, toJson(json));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Read only after the PUT succeeded; a missing data key means false, and a present value
        // must be a Boolean.
        Object flag = getKeyFromDataOfResult(result, "data");
        if (flag != null) {
            return (Boolean) flag;
        }
        return false;
    }

    /**
     * Unlike the path-based update, the caller supplies raw bytes and the suffix, so nothing is
     * derived from a file name.
     */
    public static boolean update(String key, byte[] source, String suffix, HadesClientImgBo bo) {
        if (!key.contains("/file/")) {
            return false;
        }
        String result = null;
        try {
            Map<String, String> json = excuteData(source, suffix, bo);
            result = HttpUtils.put(key, toJson(json));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Object flag = getKeyFromDataOfResult(result, "data");
        if (flag != null) {
            return (Boolean) flag;
        }
        return false;
    }


    /**
     * Posts to url plus the endpoint path of clientEnum and returns the address built by getUrl,
     * or null when data.filePath is absent or a request or file read fails.
     */
    public static String create(String url, String source, HadesClientEnum clientEnum, HadesClientImgBo bo) {
        Map<String, String> json = null;
        try {
            json = excuteData(source, bo);
            // Snapshot requests always ask for JPG output, overriding the suffix taken from the
            // source.
            if (HadesClientEnum.IMG_SNAPSHOT.equals(clientEnum)) {
                json.put("suffix", HadesMediaEnum.JPG.getValue());
            }
            String result = HttpUtils.post(url + clientEnum.getValue(), toJson(json));
            Object filePath = getKeyFromDataOfResult(result, "data", "filePath");
            if (filePath == null) {
                return null;
            }
            return getUrl(url, filePath, clientEnum);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String create(String url, byte[] source, String suffix, HadesClientEnum clientEnum, HadesClientImgBo bo) {
        Map<String, String> json = null;
        try {
            json = excuteData(source, suffix, bo);
            if (HadesClientEnum.IMG_SNAPSHOT.equals(clientEnum)) {
                json.put("suffix", HadesMediaEnum.JPG.getValue());
            }
            String result = HttpUtils.post(url + clientEnum.getValue(), toJson(json));
            Object filePath = getKeyFromDataOfResult(result, "data", "filePath");
            if (filePath == null) {
                return null;
            }
            return getUrl(url, filePath, clientEnum);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * FILE uploads return the server's filePath as is. For other endpoints, a base URL containing
     * test gets the base followed by /image/ and filePath, and any other base gets the fixed host
     * in imgUrl followed by filePath.
     */
    private static String getUrl(String url, Object filePath, HadesClientEnum clientEnum) {
        if (HadesClientEnum.FILE.equals(clientEnum)) {
            return filePath.toString();
        } else {
            if (url.contains("test")) {
                return url + HadesClientEnum.IMG.getValue() + filePath;
            }
            return imgUrl + filePath;
        }
    }

    private static Map<String, String> excuteData(byte[] bytes, String suffix, HadesClientImgBo bo) throws IOException {
        Map<String, String> result = new HashMap<>();
        result.put("suffix", suffix);
        String source = Base64.encodeBase64String(bytes);
        result.put("source", source);
        excuteBo(result, bo);
        return result;
    }

    private static Map<String, String> excuteData(String url, HadesClientImgBo bo) throws IOException {
        Map<String, String> result = new HashMap<>();
        // The suffix is the text after the last dot, so a.b.png gives png; a name with no dot uses
        // the whole string.
        String[] suffix = url.split("\\.");
        result.put("suffix", suffix[suffix.length - 1]);
        // A source starting with http is sent as an address for the server to fetch; anything else
        // is read as a local file, which throws IOException if it can't be opened.
        if (url.startsWith("http")) {
            result.put("source", url);
        } else {
            // local file: send its content Base64-encoded
            try (InputStream inputStream = new FileInputStream(new File(url))) {
                byte[] bytes = IOUtils.toByteArray(inputStream);
                String source = Base64.encodeBase64String(bytes);
                result.put("source", source);
            }
        }
        excuteBo(result, bo);
        return result;
    }

    /**
     * Each transform field is added only when non-blank, so unset options are left out of the JSON
     * rather than sent empty; a null bo adds nothing.
     */
    private static void excuteBo(Map<String, String> result, HadesClientImgBo bo) {
        if (bo != null) {
            if (!isBlank(bo.getWidth()))
                result.put("width", bo.getWidth());
            if (!isBlank(bo.getHeight()))
                result.put("height", bo.getHeight());
            if (!isBlank(bo.getX()))
                result.put("x", bo.getX());
            if (!isBlank(bo.getY()))
                result.put("y", bo.getY());
            if (!isBlank(bo.getDegree()))
                result.put("degree", bo.getDegree());
            if (!isBlank(bo.getPercent()))
                result.put("percent", bo.getPercent());
        }
    }


    private static String toJson(Object obj) throws JsonProcessingException {
        return DEFAULT_MAPPER.writeValueAsString(obj);
    }

    // Walks the nested maps of the JSON response along the given keys and returns the last value
    private static Object getKeyFromDataOfResult(String value, String... keys) {
        Map<String, Object> result = null;
        try {
            result = DEFAULT_MAPPER.readValue(value, HashMap.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Every key but the last names a nested map to descend into, so data, filePath reads data
        // first and then filePath inside it; with one key the loop is skipped.
        int length = keys.length;
        for (int i = 0; i < length - 1; i++) {
            result = (Map<String, Object>) result.get(keys[i]);
            if (result == null) {
                return null;
            }
        }
        return result.get(keys[length - 1]);
    }

    /**
     * Blank means null, empty or made only of characters that Character.isWhitespace accepts, so
     * three spaces count as blank and " a " does not.
     */
    private static boolean isBlank(CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        } else {
            for (int i = 0; i < strLen; i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }

}
