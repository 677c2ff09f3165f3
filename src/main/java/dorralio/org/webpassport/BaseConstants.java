package dorralio.org.webpassport;

/** Constants shared by the app's screens; GCMDialogActivity uses none of them. */
public interface BaseConstants {
}
