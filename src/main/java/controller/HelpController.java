/*
 * Fills each help tab's WebView when the FXML view loads. Two pages come from HTML bundled on the
 * classpath, and the rest are remote documentation pages. Every WebView field must be injected by
 * the FXML, because initialize() calls getEngine() on each one.
 */
package controller;

import javafx.fxml.FXML;
import javafx.scene.web.WebView;

public class HelpController {
    @FXML private WebView view1;
    @FXML private WebView view2;
    @FXML private WebView view3;
    @FXML private WebView view4;
    @FXML private WebView view5;
    @FXML private WebView view6;
    @FXML private WebView view7;
    @FXML private WebView view7a;
    @FXML private WebView view7b;
    @FXML private WebView view7c;
    @FXML private WebView view7d;
    @FXML private WebView view7e;
    @FXML private WebView view8;
    @FXML private WebView view9;
    @FXML private WebView view10;

    @FXML
    private void initialize() {
        // getResource turns the bundled page into a URL string the engine can load; a missing
        // resource makes getResource return null, and toString then throws.
        view1.getEngine().load(getClass().getResource("/resources/html/introduction.html").toString());
        // WebEngine loads asynchronously, so initialize() does not wait for the remote pages to
        // arrive.
        view2.getEngine().load("http://docs.example/Egtapi/doc2019/login.html");
        view3.getEngine().load("http://docs.example/Egtapi/doc2019/menu.html");
        view4.getEngine().load("http://docs.example/Egtapi/doc2019/edit.html");
        view5.getEngine().load("http://docs.example/Egtapi/doc2019/compile.html");
        view6.getEngine().load("http://docs.example/Egtapi/doc2019/load.html");
        view7.getEngine().load("http://docs.example/Egtapi/doc2019/info.html");
        view7a.getEngine().load("http://docs.example/Egtapi/doc2019/reginfo.html");
        view7b.getEngine().load("http://docs.example/Egtapi/doc2019/varinfo.html");
        view7c.getEngine().load("http://docs.example/Egtapi/doc2019/arrayinfo.html");
        view7d.getEngine().load("http://docs.example/Egtapi/doc2019/listinfo.html");
        view7e.getEngine().load("http://docs.example/Egtapi/doc2019/stackinfo.html");
        view8.getEngine().load("http://docs.example/Egtapi/doc2019/exec.html");
        view9.getEngine().load("http://docs.example/Egtapi/doc2019/breakpoint.html");
        view10.getEngine().load(getClass().getResource("/resources/html/about.html").toString());

    }
}
