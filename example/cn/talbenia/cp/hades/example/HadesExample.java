package cn.talbenia.cp.hades.example;

import cn.talbenia.cp.hades.client.HadesClient;
import cn.talbenia.cp.hades.client.bo.HadesClientImgBo;
import cn.talbenia.cp.hades.client.enums.HadesClientEnum;

/**
 * Uploads a local image scaled to half its size, prints its URL and metadata, then deletes it.
 * Arguments: the service's base URL and the image's path.
 */
public class HadesExample {
    /**
     * Takes the service's base URL from args[0] and the image path from args[1]; with fewer
     * arguments it throws before any request.
     */
    public static void main(String[] args) {
        HadesClientImgBo bo = new HadesClientImgBo();
        // Percent is text, like every field of the bo.
        bo.setPercent("50");
        String url = HadesClient.create(args[0], args[1], HadesClientEnum.IMG_SCALE, bo);
        System.out.println("uploaded: " + url);
        System.out.println("metadata: " + HadesClient.get(url));
        System.out.println("deleted: " + HadesClient.delete(url));
    }
}
