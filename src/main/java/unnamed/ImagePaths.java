/*
 * Lists the resource paths packaged with the game. All of them are rooted at the top of the
 * archive, and a few sit in a logo subfolder.
 */
package unnamed;

public final class ImagePaths {
   /**
    * The entries are literal resource names and are not built at run time. Besides PNG images, the
    * list also holds a text file, a MIDI file and one other non-image entry, so code that walks it
    * cannot assume every path decodes as an image. The array reference is final, but the language
    * still lets its elements be reassigned. Because the list is mixed-case, path matching on
    * case-sensitive storage must use the exact spelling shown here.
    */
   public static final String[] paths = new String[]{"/b007.png", "/bj.png", "/bj2.png", "/bj3.png", "/bj4.png", "/b_0.png", "/cd_dao1.png", "/cd_dao2.png", "/cd_jiant.png", "/cd_kaishizi.png", "/cj_zd_1.png", "/cj_zd_2.png", "/cj_zd_3.png", "/cj_zd_4.png", "/dh_tx_chh.png", "/dh_tx_duh.png", "/dh_tx_dye.png", "/dh_tx_glc.png", "/dh_tx_lvy.png", "/dh_tx_lz.png", "/dh_tx_zbin.png", "/dh_tx_zcan.png", "/h1.png", "/h2.png", "/h3.png", "/help.txt", "/hint0.png", "/hint1.png", "/icon.png", "/jiantou.png", "/loding.png", "/logo/bg.png", "/logo/gameLogo.png", "/logo/last.png", "/logo/logo0.png", "/logo/logo1.png", "/logo/logo2.png", "/logo/logo3.png", "/logo/logo4.png", "/logo/logo5.png", "/logo/logo51.png", "/logo/logo52.png", "/logo/sound1.mid", "/logo/soundAsk.png", "/logo/Thumbs.db", "/miss.png", "/n_xue3.png", "/n_xue4.png", "/r_duhu2_wuqi02.png", "/r_duhu2_wuqi03.png", "/r_dye2_wq02.png", "/r_dye2_wq03.png", "/r_lvy2_wq02.png", "/r_lvy2_wq03.png", "/r_zc2_wq02.png", "/r_zc2_wq03.png", "/saveupdata.png", "/sign.png", "/ui_cd_cdx1.png", "/ui_cd_cdx2.png", "/ui_cd_cdx3.png", "/ui_cd_cdx4.png", "/ui_cd_cdx5.png", "/ui_cd_cdx6.png", "/ui_cd_diban1.png", "/ui_cd_diban2.png", "/ui_cd_diban3.png", "/ui_cd_gnbt.png", "/ui_cd_jingyin.png", "/ui_cd_jingyin2.png", "/ui_cd_jq.png", "/ui_cd_lv.png", "/ui_cd_qipao.png", "/ui_cd_renming.png", "/ui_cd_renming2.png", "/ui_cd_rljian.png", "/ui_cd_rljiantou.png", "/ui_cd_rljiantou2.png", "/ui_cd_shuzi.png", "/ui_cd_shuzi2.png", "/ui_cd_sxz.png", "/ui_cd_tbdb.png", "/ui_cd_xbt.png", "/ui_cd_xtcd.png", "/ui_cd_xw.png", "/ui_cd_xz1.png", "/ui_cd_XZ2.png", "/ui_cd_XZ3.png", "/ui_cd_yinliangkuai.png", "/ui_cd_zbmc.png", "/ui_cd_zhendong.png", "/ui_cd_zhendong2.png", "/ui_cd_zi1.png", "/ui_cd_zi10.png", "/ui_cd_zi11.png", "/ui_cd_zi12.png", "/ui_cd_zi2.png", "/ui_cd_zi3.png", "/ui_cd_zi4.png", "/ui_cd_zi5.png", "/ui_cd_zi6.png", "/ui_cd_zi7.png", "/ui_cd_zi8.png", "/ui_tishi_0.png", "/ui_tishi_1.png", "/ui_tishi_2.png", "/ui_tishi_3.png", "/ui_tishi_4.png", "/ui_tishi_5.png", "/ui_tishi_6.png", "/ui_wupin.png", "/ui_zd_blzt.png", "/ui_zd_down.png", "/ui_zd_jineng1.png", "/ui_zd_jineng2.png", "/ui_zd_up.png", "/xw_001.png", "/xw_0010.png", "/xw_0011.png", "/xw_004.png", "/xw_005.png", "/xw_006.png", "/xw_007.png", "/xw_008.png", "/xw_009.png", "/yin.png"};
}
