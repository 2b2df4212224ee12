/*
 * Rebuilds notification alarms from a game list, cancelling every alarm through AlarmReceiver
 * before scheduling new ones.
 */
package com.dorrebex.hawthorncallit.network;

import android.content.Context;

import com.dorrebex.hawthorncallit.model.Game;

import java.util.ArrayList;

public class HWAlarmManager {

    public static void refreshAlarmsForGames(Context context, ArrayList<Game> games) {
        HWAlarmManager.cancelAllAlarms(context);
        HWAlarmManager.setupAlarmsForGames(context, games);
    }

    private static void setupAlarmsForGames(Context context, ArrayList<Game> games) {
        // A null list, such as getGames reports for an empty response, leaves all alarms
        // cancelled.
        if (games == null) { return; }
        for(Game g : games) {

            Game.State state = g.state();

            // Games not yet open get a questions-open reminder at questionsStartDateTime. Open or
            // Closed games the user answered but has not viewed get a results reminder at
            // resultsDateTime. Finished states and unanswered games get nothing.
            if (state == Game.State.PreQuestions) {
                AlarmReceiver alarm = new AlarmReceiver();
                alarm.setAlarm(context, g.questionsStartDateTime, "Make your call! Questions are now open");
            }
            else if (state != Game.State.ResultsAvailable && state != Game.State.RoundFinished) {
                if (g.hasBeenAnswered() && !g.haveAnswersBeenViewed()) {
                    AlarmReceiver alarm = new AlarmReceiver();
                    alarm.setAlarm(context, g.resultsDateTime, "Scores have been tallied! View your round " + g.round + " score");
                }
            }
        }
    }

    private static void cancelAllAlarms(Context context) {
        AlarmReceiver.cancelAllAlarms(context);
    }
}
