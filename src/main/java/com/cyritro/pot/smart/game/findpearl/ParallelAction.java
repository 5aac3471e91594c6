/*
 * Plays two progress tweens on one target at once, and its own duration is the longer of the two.
 */
package com.cyritro.pot.smart.game.findpearl;

public class ParallelAction extends ProgressTween {

	/*
	 * progress구간에서 실행되는 두액션(first,second)간 Duration 이 다르므로,
	 * 둘중 Duration이 긴쪽에 부족한 부분만큼의 WaitAction을 추가한다
	 * setTarget,update,finish 등의 메소드는 first,second 를 같이 적용시켜준다    
	 */
	private ProgressTween first, second;

	protected ParallelAction( ProgressTween a, ProgressTween b, Tween.Callback oncomplete ){
		super(Math.max(a.getDuration(), b.getDuration()), oncomplete);

		float a_duration = a.getDuration();
		float b_duration = b.getDuration(); 

		first = a;
		second = b;

		// The shorter tween is followed by a wait for the difference, so with durations 2 and 0.5
		// the second becomes 0.5 then a 1.5 wait, and both end at the same progress.
		if(a_duration > b_duration){
			second = new SequenceAction( b, new WaitTween( a_duration - b_duration ));
		}else if( a_duration < b_duration ){
			first = new SequenceAction( a, new WaitTween( b_duration - a_duration ));
		}
	} 
	
	// 2개의 Action을 받아서 생성한다
	public static ParallelAction of( Tween.Callback oncomplete, ProgressTween a, ProgressTween... tweens){
		ProgressTween result = null;
		
		if(a!=null){
			result = a;
			
			// Each extra tween wraps the running result, so of(cb, a, b, c) nests as
			// Parallel(Parallel(a, b), c); a null first tween yields null.
			for(ProgressTween b : tweens){
				result = new ParallelAction(result, b, oncomplete);
			}
		}
		
		return (ParallelAction) result;
	}

	@Override
	public void setTarget( Actor target ){
		super.setTarget(target);
		
		first.setTarget(this.target);
		second.setTarget(this.target);
	}

	@Override
	public void onProgress(float dt){

		first.onProgress(dt);
		second.onProgress(dt);
	}
	
	@Override
	public void finish(){
		first.finish();
		second.finish();

		super.finish();
	}
}
