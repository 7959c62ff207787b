/*
 * Maps a media type to its file suffix. Its single constant gives "jpg".
 */
package cn.talbenia.cp.hades.client.enums;

/**
 * @Description:media suffix enum
 */
public enum HadesMediaEnum {
    JPG("jpg")
    ;

    private String value;

    HadesMediaEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
