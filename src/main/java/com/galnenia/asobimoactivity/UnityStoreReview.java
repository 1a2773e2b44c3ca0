package com.galnenia.asobimoactivity;

import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class UnityStoreReview {
    
    public static void requestReview()
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            Log.d("DEBUG", "*Request Review*");
            final ReviewManager manager = ReviewManagerFactory.create(com.unity3d.player.UnityPlayer.currentActivity);
            com.google.android.gms.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<ReviewInfo>()
            {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<ReviewInfo> task)
                {
                    if (task.isSuccessful())
                    {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        com.google.android.gms.tasks.Task<Void> flow = manager.launchReviewFlow(com.unity3d.player.UnityPlayer.currentActivity, reviewInfo);
                        flow.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void> () 
                        {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task)
                            {
                                // The flow has finished; the result is not used.
                            }
                        });
                    }
                }
            });
        }
    }

}
