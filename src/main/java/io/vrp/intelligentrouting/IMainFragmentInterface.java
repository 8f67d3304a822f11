package io.vrp.intelligentrouting;

/*
 A list shown in one of the main screen's tabs.
 */
public interface IMainFragmentInterface {
    void restartLoader();
}
