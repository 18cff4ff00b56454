/*
 * Starts the desktop application by loading the main FXML view into a resizable primary window. It
 * also makes sure the layer-two and then the layer-one session from SessionFactory are
 * disconnected, both when the user closes the window and when the JVM shuts down.
 */
import controller.EgtapiController;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import model.Const;
import model.SessionFactory;

public class Main extends Application {

    public void start(Stage primaryStage) throws Exception{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/EgtapiView.fxml"));
        Parent root = loader.load();
        EgtapiController controller = loader.getController();

        // set window icon, title and size
        primaryStage.setTitle("Egtapi (Emory Graphical Tool for Assembler Programming Instruction) v"+ Const.buildVersion);
        primaryStage.setResizable(true);
        primaryStage.getIcons().add(new Image("/resources/images/Egtapi_icon.png"));

        primaryStage.setScene(new Scene(root));
        primaryStage.show();
        // Queued on the FX thread to run after start() returns, so the window is sized to its
        // scene and centred once it is showing.
        Platform.runLater(() -> { primaryStage.sizeToScene(); primaryStage.centerOnScreen(); });


        // The hook also covers JVM exits that do not go through the window's close request. Any
        // disconnect exception is swallowed, so a failed disconnect cannot stop shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    SessionFactory.getSessionManager().getLayerTwoSession().disconnect();
                    SessionFactory.getSessionManager().getLayerOneSession().disconnect();

                } catch (Exception e) { }
            }
        });

        // LOGOUT
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // The same disconnect order as the hook. System.exit below runs the hook, which
                // repeats both calls, and each try block absorbs any error.
                try {
                    SessionFactory.getSessionManager().getLayerTwoSession().disconnect();
                    SessionFactory.getSessionManager().getLayerOneSession().disconnect();
                } catch (Exception e) { }

                // Platform.exit stops the FX toolkit, and System.exit(0) then ends the JVM, which
                // starts the shutdown hook.
                Platform.exit();
                System.exit(0);
            }
        });
    }

    public static void main(String[] args) {
        launch(args);
    }
}
