/*
 * Path segments appended to the service base URL to pick an endpoint; HadesClient also matches
 * them against URLs to tell file keys from image addresses.
 */
package cn.talbenia.cp.hades.client.enums;

/**
 * @Description:url enum
 */
public enum HadesClientEnum {
    FILE("/file/"),
    IMG_SNAPSHOT("/image/snapshot/"),
    IMG("/image/"),
    IMG_SCALE("/image/scale/"),
    IMG_CUT("/image/cut/"),
    IMG_ROTATE("/image/rotate/"),
    IMG_META("/image/metadata/")
    ;

    private String value;

    HadesClientEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
