/*
 * Holds the optional parameters of an image operation as strings: a width and height, an x and y
 * offset, a rotation degree and a scale percent. It does no validation, and nothing here checks
 * that a value is numeric. The test pairs width and height with scaling and cutting, x and y with
 * cutting, and the degree with rotation.
 */
package cn.talbenia.cp.hades.client.bo;

/**
 * @Description:image parameters of a create or update; blank ones are not sent
 */
public class HadesClientImgBo {
    private String width;
    private String height;
    /**
     * Offsets of a cut region, used together with width and height.
     */
    private String x;
    private String y;
    private String degree;
    /**
     * A percentage, so the example's "50" halves the image. The test sets a blank " " so that
     * width and height decide the scale instead.
     */
    private String percent;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }
}
